/*
 * Sends JSON requests to the server address held in prefs and returns the parsed reply, switching
 * to another address when the network fails. call tries once; on an IOException it asks finder for
 * a new address at most every 30 seconds, stores it in prefs.server, and resends only replayable
 * requests. once adds the token and language headers, parses the body, and turns non-success
 * statuses into ApiException. The top-level helpers build and read org.json values.
 */
package kr.dratenor.b2b.data

import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.dratenor.b2b.i18n.Lang
import kr.dratenor.b2b.i18n.t
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class Api(private val prefs: Prefs) {
    /**
     * Media type given to every request body sent.
     */
    private val json = "application/json; charset=utf-8".toMediaType()

    /** 연결이 안 될 때 현재 서버 주소를 받아 새 주소를 찾는다 (없으면 null). */
    var finder: (suspend (current: String) -> String?)? = null

    /**
     * Milliseconds of the last finder attempt, shared by concurrent calls; 0 means none yet.
     */
    private val lastFind = AtomicLong(0)

    companion object {
        // A body carrying a nonblank clientId counts as replayable.
        fun newClientId() = UUID.randomUUID().toString()

        /** "네트워크가 없다" 와 "서버가 거절했다" 를 가른다. */
        fun isOffline(e: Throwable) = e is IOException

        /** 같은 요청을 다시 보내도 되는가 — 조회(GET/HEAD)이거나 clientId 를 안고 있는 요청뿐이다. */
        fun replayable(method: String, body: JSONObject?): Boolean =
            method == "GET" || method == "HEAD" || !body?.str("clientId").isNullOrBlank()
    }

    /** 연결 실패 시 finder 로 새 주소를 찾아 한 번 더 보낸다. */
    suspend fun call(method: String, path: String, body: JSONObject? = null): Any? {
        // Read once so the finder and the alt == base check both see the address this attempt
        // used.
        val base = prefs.server
        try {
            return once(base, method, path, body)
        } catch (e: IOException) {
            val find = finder ?: throw e
            // 새 주소 찾기는 30초에 한 번만.
            val now = System.currentTimeMillis()
            val seen = lastFind.get()
            // Example: last find at 10,000 ms and now 25,000 gives 15,000 < 30,000, so the error
            // is rethrown. compareAndSet lets only one concurrent caller claim the slot.
            if (now - seen < 30_000 || !lastFind.compareAndSet(seen, now)) throw e
            val alt = find(base) ?: throw e
            if (alt == base) throw e // 다른 곳을 내지 않았다 — 다시 불러도 답은 같다.
            // Saved even when the request is not replayed, so later calls use the new address.
            prefs.server = alt
            // 다시 보내도 안전한 요청만 새 주소로 한 번 더 보낸다.
            if (!replayable(method, body)) throw e
            return once(alt, method, path, body)
        }
    }

    /** 한 번 보냄. */
    private suspend fun once(base: String, method: String, path: String, body: JSONObject?): Any? =
        withContext(Dispatchers.IO) {
            // Thrown as IOException so call treats it like a network failure and tries the finder.
            if (base.isBlank()) throw IOException("no server yet")
            val req = Request.Builder().url("$base$path")
            if (prefs.token.isNotBlank()) req.header("Authorization", "Bearer ${prefs.token}")
            if (Lang.en) req.header("X-Lang", "en")
            // OkHttp needs a body for POST, PUT and PATCH, so those get "{}" when none is given.
            val rb = body?.toString()?.toRequestBody(json)
                ?: if (method == "POST" || method == "PUT" || method == "PATCH") "{}".toRequestBody(json) else null
            req.method(method, rb)
            Http.client.newCall(req.build()).execute().use { res ->
                val text = res.body?.string().orEmpty()
                // Result is an object, array or primitive; blank text, unparseable text and JSON
                // null become null.
                val parsed = if (text.isBlank()) null else try {
                    JSONTokener(text).nextValue().let { if (it == JSONObject.NULL) null else it }
                } catch (e: Exception) {
                    null
                }
                if (!res.isSuccessful) throw ApiException(
                    res.code,
                    (parsed as? JSONObject)?.optString("error") ?: "error",
                    (parsed as? JSONObject)?.optString("message")?.ifBlank { null } ?: t("서버 오류 ({0})", res.code),
                    parsed as? JSONObject
                )
                parsed
            }
        }

    /**
     * obj gives null when the reply is not an object; arr gives an empty array instead.
     */
    suspend fun obj(method: String, path: String, body: JSONObject? = null) = call(method, path, body) as? JSONObject
    suspend fun arr(path: String) = call("GET", path) as? JSONArray ?: JSONArray()
}

/**
 * null becomes JSONObject.NULL because put with null would drop the key.
 */
fun jsonOf(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
}

/**
 * Missing keys and JSON null both read as "".
 */
fun JSONObject.str(key: String) = if (isNull(key)) "" else optString(key, "")
/**
 * Present non-numeric values give optLong's 0, not null.
 */
fun JSONObject.longOrNull(key: String) = if (has(key) && !isNull(key)) optLong(key) else null

fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
