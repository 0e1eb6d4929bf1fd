/*
 * Checks two mappings without UI or server. LiveService.noteFor turns a live event into a
 * notification (channel, id, title, text), or null when none should show. PushMap.eventFor
 * rebuilds a LiveEvent from a push message's string map. The first test sets Live.myId,
 * Live.openRoomId and Live.appVisible, which noteFor reads, and flips appVisible midway to show
 * its effect on chat. The second feeds sound, broken and missing event JSON to show when the plain
 * channel fields are used instead.
 */
package kr.dratenor.b2b

import androidx.test.ext.junit.runners.AndroidJUnit4
import kr.dratenor.b2b.DratenorApp.Companion.CH_CALLOUT
import kr.dratenor.b2b.DratenorApp.Companion.CH_CHAT
import kr.dratenor.b2b.DratenorApp.Companion.CH_NOTICE
import kr.dratenor.b2b.data.jsonOf
import kr.dratenor.b2b.live.Live
import kr.dratenor.b2b.live.LiveEvent
import kr.dratenor.b2b.live.LiveService
import kr.dratenor.b2b.live.PushMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LiveRulesTest {
    /**
     * Builds the event from pairs, so each case lists only the fields it needs.
     */
    private fun note(type: String, vararg d: Pair<String, Any?>) = LiveService.noteFor(LiveEvent(type, jsonOf(*d)))

    @Test fun eachEventGetsItsNotification() {
        Live.myId = 102; Live.openRoomId = 301; Live.appVisible = true
        // A closing update gives no notification.
        assertNull(note("callout.update", "closed" to true))
        assertEquals(LiveService.Note(CH_CALLOUT, LiveService.ID_CALLOUT, "비상 소집", "집결 차고지 06:30"),
            note("callout.new", "place" to "차고지", "assembleAt" to "2026-01-05T21:30:00.000Z"))
        assertEquals("다시 알림 · 비상 소집", note("callout.update", "realert" to true)?.title)
        // With neither place nor time, the text falls back to a prompt to open the app.
        assertEquals("앱을 열어 확인해 주세요", note("callout.new", "place" to null, "assembleAt" to null)?.text)
        // Neither the user's own message nor one in the open room of a visible app notifies.
        assertNull(note("chat.message", "roomId" to 302, "senderId" to 102))
        assertNull(note("chat.message", "roomId" to 301, "senderId" to 103))
        // A message from someone else in another room does notify, here with id 1302 for room 302.
        assertEquals(LiveService.Note(CH_CHAT, 1302, "박기사", "네"),
            note("chat.message", "roomId" to 302, "senderId" to 103, "senderName" to "박기사", "body" to "네"))
        Live.appVisible = false
        // Once the app is hidden, even the open room notifies. A missing sender name gives a
        // generic title.
        assertEquals("채팅", note("chat.message", "roomId" to 301, "senderId" to 103)?.title)
        assertEquals(LiveService.Note(CH_NOTICE, LiveService.ID_NOTICE, "공지 · 김반장", "내일 6시"),
            note("notice.new", "sender" to "김반장", "body" to "내일 6시"))
        assertEquals(LiveService.Note(CH_NOTICE, LiveService.ID_ORDER, "3호차 출발하세요", "김반장"),
            note("order.new", "fleetNo" to 3, "memo" to "", "by" to "김반장"))
        assertEquals(LiveService.ID_SESSION, note("session.revoked")?.id)
        // An unknown type gives null.
        assertNull(note("board"))
    }

    @Test fun pushDataFallsBackToItsChannel() {
        fun ev(vararg d: Pair<String, String>) = PushMap.eventFor(mapOf(*d))
        // A sound event JSON wins over the channel field.
        assertEquals("order.cancel", ev("event" to """{"type":"order.cancel","data":{"id":7}}""", "channel" to "chat")?.type)
        // Broken JSON, an empty type, or a missing data object each fall back to the channel.
        for (bad in listOf("{oops", """{"type":"","data":{}}""", """{"type":"trip"}"""))
            assertEquals("notice.new", ev("event" to bad, "channel" to "notice")?.type)
        val notice = ev("channel" to "notice", "title" to "공지 · 김반장", "body" to "b", "roomId" to "301")!!.data
        // The sender is the title with its notice prefix removed, and roomId is parsed as a
        // number.
        assertEquals("김반장 301", "${notice.getString("sender")} ${notice.getLong("roomId")}")
        val chat = ev("channel" to "chat", "title" to "박기사", "roomId" to "x")!!.data
        // An unparseable roomId becomes 0, and a missing senderId becomes -2.
        assertEquals("박기사 0 -2", "${chat.getString("senderName")} ${chat.getLong("roomId")} ${chat.getLong("senderId")}")
        val order = ev("channel" to "order", "body" to "3호차 출발하세요 · 바로", "orderId" to "9")!!.data
        // The body splits at " · ": the leading number gives fleetNo 3 and the rest is the memo.
        assertEquals("9 3 바로", "${order.getLong("id")} ${order.getInt("fleetNo")} ${order.getString("memo")}")
        // With no number and no separator, fleetNo is 0 and the memo is empty.
        assertEquals("0 ", ev("channel" to "order", "body" to "출발")!!.data.let { "${it.getInt("fleetNo")} ${it.getString("memo")}" })
        val callout = ev("channel" to "callout", "title" to "다시 알림 · 비상 소집", "calloutId" to "5")!!.data
        // A re-alert title sets realert, and pushed is set as well.
        assertEquals("5 true true", "${callout.getLong("id")} ${callout.getBoolean("realert")} ${callout.getBoolean("pushed")}")
        // An unknown channel or an empty map gives null.
        assertNull(ev("channel" to "weather"))
        assertNull(ev())
    }
}
