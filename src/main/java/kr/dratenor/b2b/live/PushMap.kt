/*
 * Turns an FCM data map into a LiveEvent, or null when nothing matches. A well-formed "event" JSON
 * wins. If that field is missing, unparsable, has a blank type or has no data object, the event is
 * rebuilt from channel plus the flat title, body and id fields.
 */
package kr.dratenor.b2b.live

import kr.dratenor.b2b.data.jsonOf
import org.json.JSONObject

/**
 * FCM data 페이로드 → LiveEvent 매핑(순수, Android 비의존 → 단위 테스트 가능).
 * PushService 는 이 매핑 결과를 LiveService.notifyFor 로 흘려 알림을 만든다.
 *
 *  1) data["event"] = "{type,data}" JSON → 그대로 LiveEvent(주요 경로)
 *  2) 폴백: channel + title/body/roomId/orderId/calloutId 로 흔한 이벤트를 재구성
 */
object PushMap {
    /**
     * Returns null only when "event" yields nothing and channel is none of chat, order, callout or
     * notice.
     */
    fun eventFor(d: Map<String, String>): LiveEvent? {
        // Parse errors are swallowed so control falls through to the channel fallback.
        d["event"]?.let { raw ->
            try {
                val o = JSONObject(raw)
                val type = o.optString("type")
                val data = o.optJSONObject("data")
                if (type.isNotBlank() && data != null) return LiveEvent(type, data)
            } catch (_: Exception) {}
        }
        val title = d["title"].orEmpty()
        val body = d["body"].orEmpty()
        // Missing or non-numeric ids become 0. For order, a body "3호차 · memo" gives fleetNo 3 and
        // memo "memo"; without " · " the memo is empty.
        return when (d["channel"]) {
            "chat" -> LiveEvent("chat.message", jsonOf(
                "roomId" to (d["roomId"]?.toLongOrNull() ?: 0L),
                "senderName" to title,
                "body" to body,
                "senderId" to -2L))
            "order" -> LiveEvent("order.new", jsonOf(
                "id" to (d["orderId"]?.toLongOrNull() ?: 0L),
                "fleetNo" to (Regex("""^(\d+)호차""").find(body)?.groupValues?.get(1)?.toIntOrNull() ?: 0),
                "memo" to body.substringAfter(" · ", ""),
                "by" to ""))
            "callout" -> LiveEvent("callout.new", jsonOf(
                "id" to (d["calloutId"]?.toLongOrNull() ?: 0L),
                "memo" to body,
                "createdBy" to "",
                "realert" to title.startsWith("다시 알림"),
                "pushed" to true))
            "notice" -> LiveEvent("notice.new", jsonOf(
                "roomId" to (d["roomId"]?.toLongOrNull() ?: 0L),
                "body" to body,
                "sender" to title.removePrefix("공지 · ")))
            else -> null
        }
    }
}
