package kr.dratenor.b2b

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kr.dratenor.b2b.data.jsonOf
import kr.dratenor.b2b.live.Live
import kr.dratenor.b2b.live.LiveEvent
import kr.dratenor.b2b.ui.AppVm
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ChatRulesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h by lazy { Harness(compose) }

    @After fun tearDown() = h.stop()

    /** Each read event moves the counts exactly as the server computes them, once per reader and message. */
    @Test fun readEventsLowerTheCountsTheServerLowers() {
        h.grantAll()
        val me = h.session("HBD102").getString("token")
        val t101 = h.token("HBF101")
        fun post(tok: String, body: String) = h.call("POST", "/api/chat/rooms/301/messages", tok,
            JSONObject().put("body", body)).getLong("id")
        fun server() = h.call("GET", "/api/chat/rooms/301/messages", me).getJSONArray("value")
            .let { a -> List(a.length()) { a.getJSONObject(it).getInt("unreadCount") } }
        val m1 = post(me, "하나"); post(h.token("HBD103"), "둘")
        val s = h.launch(); h.liveService()
        lateinit var vm: AppVm
        s.onActivity { vm = ViewModelProvider(it)[AppVm::class.java] }
        fun counts() = vm.messages.map { it.getInt("unreadCount") }
        fun until(c: () -> Boolean) = h.waitFor { compose.waitForIdle(); c() }
        vm.refreshRooms()                           // as the chat tab does: the room's kind decides the rules
        until { Live.connected.value && vm.rooms.isNotEmpty() }
        vm.openRoom(301)
        until { counts() == listOf(3, 3) }          // my own read on opening
        h.call("POST", "/api/chat/rooms/301/read", t101, JSONObject().put("lastId", m1))
        until { counts() == listOf(2, 3) }          // a reader's first event
        val m3 = post(t101, "셋")                   // the reader's own message is not lowered again
        until { counts() == listOf(2, 2, 3) }
        for (upTo in listOf(m1, m3)) Live.events.tryEmit(LiveEvent("chat.read",
            jsonOf("roomId" to 301L, "personId" to 101L, "lastReadId" to upTo)))
        compose.waitForIdle()
        assertEquals(listOf(2, 2, 3), counts())     // a late and a repeated event change nothing
        assertEquals(server(), counts())
    }
}
