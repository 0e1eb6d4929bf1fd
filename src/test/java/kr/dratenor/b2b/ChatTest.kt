/*
 * Checks the chat tab against the stub. It covers live unread counts in the room list, messages
 * shown under their day, sending a message, read positions reaching the stub, and a foreman notice
 * popping up. start() stores a session, launches MainActivity, runs LiveService and waits for
 * Live.connected, so later posts arrive over the live connection. Other people's messages go
 * straight to the stub under their own tokens.
 */
package kr.dratenor.b2b

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kr.dratenor.b2b.data.Time
import kr.dratenor.b2b.live.Live
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h by lazy { Harness(compose) }

    @After fun tearDown() = h.stop()

    /**
     * Posts into room 301 as the person with that code and returns the stub's message id. Tests
     * compare that id with read positions.
     */
    private fun post(code: String, body: String, kind: String = "text") = h.call("POST", "/api/chat/rooms/301/messages",
        h.token(code), JSONObject().put("body", body).put("kind", kind)).getLong("id")

    private fun start() {
        h.grantAll(); h.session("HBD102"); h.launch()
        h.liveService()
        // Without this wait, a message posted right after start could reach the stub before the
        // socket is up.
        h.waitFor { Live.connected.value }
    }

    /**
     * Waits for a node whose whole text is exactly the number, which is how an unread badge shows.
     */
    private fun count(n: Int) = h.waitFor { compose.onAllNodesWithText("$n").fetchSemanticsNodes().isNotEmpty() }

    @Test fun roomListCountsUnreadLiveAndTheRoomShowsMessagesUnderTheirDay() {
        post("HBF101", "오늘 작업 시작"); post("HBD103", "알겠습니다")
        start()
        h.click("채팅", scroll = false)
        // Both messages posted before start are unread for this user, so the badge reads 2.
        h.waitText("전체 단톡방"); count(2)
        post("HBL104", "도착했어요")
        h.waitText("도착했어요"); count(3)
        compose.onNodeWithText("전체 단톡방", substring = true).performClick()
        h.waitText("오늘 작업 시작"); h.waitText("알겠습니다")
        // The day heading must equal Time.day of the first stored message's time.
        h.waitText(Time.day(h.stub.messages[0].at))
        // Opening the room must report a read up to the last message for person 102.
        h.waitFor { h.stub.readPositions[301L]?.get(102L) == h.stub.messages.last().id }
    }

    @Test fun aSentMessageShowsOnceReachesTheStubAndOthersReadsLowerItsCount() {
        start()
        h.click("채팅", scroll = false)
        h.waitText("전체 단톡방").performClick()
        h.waitText("닫기")
        val input = compose.onNode(hasSetTextAction())
        // Blank input alone must leave the send button disabled.
        input.performTextInput("   ")
        compose.onNodeWithText("전송").assertIsNotEnabled()
        input.performTextInput("출발합니다")
        compose.onNodeWithText("전송").performClick()
        h.waitFor { h.stub.pushes.any { it.type == "chat.message" && it.personId == 102L && it.delivered > 0 } }
        compose.waitForIdle()
        // Once the stub has pushed the message back, exactly one node shows it.
        h.waitFor { compose.onAllNodesWithText("출발합니다").fetchSemanticsNodes().size == 1 }
        assertEquals("출발합니다", h.stub.messages.single().body)
        count(4)
        // One other member reads up to the new message, so its count drops from 4 to 3.
        h.call("POST", "/api/chat/rooms/301/read", h.token("HBF101"), JSONObject().put("lastId", h.stub.messages[0].id))
        count(3)
    }

    @Test fun theForemansNoticePopsUpAndOpensItsRoom() {
        start()
        // A notice-kind message is what raises the popup.
        val id = post("HBF101", "내일 6시 집결", "notice")
        h.waitText("공지 · 김반장"); h.waitText("내일 6시 집결")
        h.click("열기", scroll = false)
        h.waitText("닫기"); h.waitText("5명")
        // Opening the room from the popup marks it read up to the notice's id.
        h.waitFor { h.stub.readPositions[301L]?.get(102L) == id }
    }
}
