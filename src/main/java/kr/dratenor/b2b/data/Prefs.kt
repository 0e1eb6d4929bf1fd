/*
 * Keeps the app's settings and its offline-queue ledger in one private SharedPreferences file
 * named "dratenor", with each getter falling back to a default when its key is missing. The four
 * QueueStore properties are written with commit(), which blocks until stored. Every other setter
 * uses apply() and returns before the write lands. meId is not stored itself; it is parsed from
 * meJson on each read.
 */
package kr.dratenor.b2b.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class Prefs(context: Context) : QueueStore {
    private val sp = context.getSharedPreferences("dratenor", Context.MODE_PRIVATE)

    var server: String
        get() = sp.getString("server", "") ?: ""
        set(v) {
            sp.edit().putString("server", v.trim().trimEnd('/')).apply()
        }
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) {
            sp.edit().putString("token", v).apply()
        }
    var pushToken: String
        get() = sp.getString("pushToken", "") ?: ""
        set(v) {
            sp.edit().putString("pushToken", v).apply()
        }
    var meJson: String
        get() = sp.getString("me", "") ?: ""
        set(v) {
            sp.edit().putString("me", v).apply()
        }
    /**
     * Yields -1 when meJson is blank, is not valid JSON or has no numeric id; {"id":42} gives 42.
     */
    val meId: Long get() = meJson.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it).optLong("id", -1) }.getOrDefault(-1) } ?: -1

    /** 큐 관련 값은 commit()으로 동기 저장한다. */
    override var queueJson: String
        get() = sp.getString("queue", "[]") ?: "[]"
        set(v) {
            sp.edit().putString("queue", v).commit()
        }
    override var tripIdsJson: String
        get() = sp.getString("tripIds", "{}") ?: "{}"
        set(v) {
            sp.edit().putString("tripIds", v).commit()
        }
    override var queueOwner: Long
        get() = sp.getLong("queueOwner", -1L)
        set(v) {
            // Reads -1 when never set, the same value meId gives when no id can be parsed.
            sp.edit().putLong("queueOwner", v).commit()
        }
    override var failedJson: String
        get() = sp.getString("failed", "[]") ?: "[]"
        set(v) {
            sp.edit().putString("failed", v).commit()
        }
    var gpsOwner: Long
        get() = sp.getLong("gpsOwner", -1L)
        set(v) {
            sp.edit().putLong("gpsOwner", v).apply()
        }
    var gpsOn: Boolean
        get() = sp.getBoolean("gpsOn", false)
        set(v) {
            sp.edit().putBoolean("gpsOn", v).apply()
        }
    var accountJson: String
        get() = sp.getString("account", "") ?: ""
        set(v) {
            sp.edit().putString("account", v).apply()
        }
    /** UI 언어 설정값. */
    var lang: String
        get() = sp.getString("lang", "") ?: ""
        set(v) {
            sp.edit().putString("lang", v).apply()
        }
}
