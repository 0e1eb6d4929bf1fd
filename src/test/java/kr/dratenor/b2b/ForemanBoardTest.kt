/*
 * Runs the foreman's board under the HBF101 session and checks each tap against the stub's
 * recorded state and what other accounts get from the API. One test sends a call-out to all, then
 * one to a group. Between them it mixes answers from other accounts with answers the foreman
 * records by proxy, re-alerts whoever has not answered, and ends the call-out. The other test
 * orders a vehicle out, cancels, records a trip, and clocks a driver in and out on their behalf.
 * Taps that open a confirm dialog are followed by record().
 */
package kr.dratenor.b2b

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
// Wider than 320dp, Robolectric never gets idle once a dialog holds a text field (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class ForemanBoardTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h by lazy { Harness(compose) }

    @After fun tearDown() = h.stop()

    private fun start() { h.grantAll(); h.session("HBF101"); h.launch() }

    private fun record() = h.click("기록하기", scroll = false)

    /**
     * Asks which call-out is active at site 10 as the given person. call wraps a bare null reply
     * as value, so isNull("value") means none targets them.
     */
    private fun active(code: String) = h.call("GET", "/api/callouts/active?siteId=10", h.token(code))

    @Test fun calloutToAllAndToAGroupWithAnswersProxyRealertAndEnd() {
        start()
        h.click("비상 소집 보내기")
        // Typed as plain digits; the board shows the time as 05:30.
        compose.onNodeWithText("집결 시각 (예: 05:30)").performTextInput("0530")
        h.click("보내기", scroll = false)
        // Four people are targeted and none has answered yet.
        h.waitText("미확인 4"); h.waitText("집결 · 차고지 · 05:30")
        val c = h.stub.callouts.last()
        // The stub holds one answer per targeted person, in this order.
        assertEquals(listOf(102L, 103L, 104L, 105L), c.answers.map { it.personId })
        assertEquals("차고지", c.place)
        // Another account sees the same call-out as active.
        val id = active("HBL104").getLong("id")
        assertEquals(c.id, id)
        h.call("POST", "/api/callouts/$id/respond", h.token("HBD102"), JSONObject().put("answer", "coming"))
        h.call("POST", "/api/callouts/$id/respond", h.token("HBD103"), JSONObject().put("answer", "not_coming"))
        // Index 2 picks the third 가능 button, which the later check ties to person 104.
        h.click("가능", 2) // 최용역, answered by phone
        record()
        // 102 and proxied 104 are coming, 103 is not, and 105 is still unanswered.
        h.waitText("갑니다 2"); h.waitText("못 감 1"); h.waitText("미확인 1"); h.waitText("반장 대리기록")
        assertTrue(c.answerOf(104)!!.proxy)
        h.click("갑니다로 바꾸기") // 7호차's driver said no, then yes on the phone
        record()
        h.waitText("갑니다 3")
        // The proxy change rewrites both the status and the proxy flag on 103's existing answer.
        assertTrue(c.answerOf(103)!!.let { it.status == "coming" && it.proxy })
        h.click("미확인 재알림")
        // Only 105 remains unanswered, so exactly one person is alerted again.
        h.waitText("1명에게 다시 알렸어요.")
        assertTrue(h.stub.pushes.any { it.personId == 105L && it.data.optBoolean("realert") })
        h.click("소집 끝내기")
        h.waitText("비상 소집 보내기")
        assertTrue(c.closedAt != null)

        h.click("비상 소집 보내기")
        h.click("전원 ▾")
        h.click("2조", scroll = false)
        h.click("보내기", scroll = false)
        h.waitText("2명에게 소집을 보냈어요.")
        // Targeting the group reaches only 103 and 105.
        assertEquals(listOf(103L, 105L), h.stub.callouts.last().answers.map { it.personId })
        // 104 is outside the group, so no call-out is active for them, while 105 sees the new one.
        assertTrue(active("HBL104").isNull("value"))
        assertEquals(h.stub.callouts.last().id, active("HBL105").getLong("id"))
    }

    @Test fun orderCancelDepartArriveForThemAndProxyClockInOut() {
        start()
        val driver = h.token("HBD102")
        h.click("출발 지시")
        h.waitText("출발 지시함")
        // An order shows on the driver's own endpoint as an object with an id. After the cancel it
        // reads as null.
        assertTrue(h.call("GET", "/api/orders/mine", driver).has("id"))
        h.click("지시 취소")
        h.waitText("출발 지시를 취소했어요.")
        assertTrue(h.call("GET", "/api/orders/mine", driver).isNull("value"))
        h.click("대신 출발")
        record()
        h.waitText("운행 중 ·")
        val trip = h.stub.trips.single()
        assertTrue(trip.proxy && trip.vehicleId == 201L)
        h.click("도착")
        record()
        // The arrival leaves one trip waiting to reach the log.
        h.waitText("운행일지 반영 대기 1건")
        assertTrue(trip.arriveAt != null)

        h.click("대리 출근")
        record()
        h.click("대리 퇴근")
        record()
        h.waitText("대리 퇴근을 기록했어요.")
        // Exactly one proxy clock-in and one clock-out are stored for person 102, in that order.
        assertEquals(listOf("in", "out"), h.stub.attendance.filter { it.personId == 102L && it.proxy }.map { it.kind })
    }
}
