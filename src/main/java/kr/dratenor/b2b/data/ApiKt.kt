@file:JvmName("ApiKt")

package kr.dratenor.b2b.data

import org.json.JSONArray
import org.json.JSONObject

fun jsonOf(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
}

/**
 * A missing key and JSON null both give "", never the text "null".
 */
fun JSONObject.str(key: String) = if (isNull(key)) "" else optString(key, "")
fun JSONObject.longOrNull(key: String) = if (has(key) && !isNull(key)) optLong(key) else null

fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
