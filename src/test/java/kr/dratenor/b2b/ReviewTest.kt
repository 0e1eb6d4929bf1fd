/*
 * Runs the log-draft review screen end to end. Trip and earlier log data are first posted through
 * the API. The UI then edits, deletes and adds lines and submits them. It clears a clash with an
 * earlier line by overwriting it with a typed reason. Fields are reached by index among the nodes
 * that accept text, so every edit depends on the order of fields on screen.
 */
package kr.dratenor.b2b

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
// Wider than 320dp, Robolectric never gets idle once a dialog holds a text field (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class ReviewTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h by lazy { Harness(compose) }

    @After fun tearDown() = h.stop()

    /**
     * The index counts every editable node in the tree. Adding or removing a line shifts the
     * indexes used below.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test fun editAddDeleteSubmitThenOverwriteTheOverlap() {
        // A finished trip of 3호차 on 2026-01-11 (Seoul): work 05-06, standby 06-07, work 07-08.
        val d = h.token("HBD102")
        // These UTC times fall at 05:00, 06:00, 07:00 and 08:00 on 2026-01-11 in Seoul (UTC+9),
        // which is the 05:00~08:00 span the screen shows.
        val trip = h.call("POST", "/api/trips", d, JSONObject().put("siteId", 10).put("clientId", "c1")
            .put("at", "2026-01-10T20:00:00Z")).getLong("id")
        h.call("POST", "/api/trips/$trip/segment", d, JSONObject().put("kind", "standby").put("at", "2026-01-10T21:00:00Z"))
        h.call("POST", "/api/trips/$trip/segment", d, JSONObject().put("kind", "work").put("at", "2026-01-10T22:00:00Z"))
        h.call("POST", "/api/trips/$trip/arrive", d, JSONObject().put("at", "2026-01-10T23:00:00Z"))
        // An earlier submit already holds 05:30~06:30 of that day.
        h.call("POST", "/api/sites/10/log-draft/submit", h.token("HBF101"), JSONObject().put("tripIds", JSONArray())
            .put("lines", JSONArray().put(JSONObject().put("vehicleId", 201).put("day", "2026-01-11")
                .put("category", "상시대기").put("start", "05:30").put("end", "06:30"))))
        // The same object is checked later for its deleted flag and reason.
        val earlier = h.stub.logLines.single()
        h.grantAll(); h.session("HBF101"); h.launch()

        h.click("검토하고 반영하기")
        h.waitText("차량 1대 · 운행 1회")
        h.waitText("05:00~08:00")
        // The later error message shows that field 3 belongs to the line starting 06:00; ending it
        // at 05:30 makes that line reversed.
        field(3).performTextReplacement("0530")
        h.waitText("종료가 시작보다 빨라요")
        h.click("제출하기")
        // A submit with an invalid line is refused, and the message names the line's category, its
        // times and what is wrong.
        h.waitText("입력값에 오류가 있어요: 작업대기(주) 06:00~05:30 — 종료가 시작보다 빨라요")
        field(3).performTextReplacement("0730")
        h.click("지우기")
        h.click("제설작업(주) ▾")
        h.click("상시대기", scroll = false)
        h.click("+ 줄 추가")
        field(4).performTextInput("0800")
        field(5).performTextInput("0900")
        h.click("제출하기")
        // The summary counts changes against the draft: two edited, one added and one deleted,
        // leaving three lines.
        h.waitText("3줄 · 고침 2, 추가 1, 지움 1")
        h.click("제출", scroll = false)

        // This submit overlaps the earlier 05:30~06:30 line. Cancelling must leave that line
        // untouched, as the next assert checks.
        h.waitText("운행일지에 이미 적힌 시간이에요")
        h.click("취소", scroll = false)
        assertFalse(earlier.deleted)
        h.click("제출하기")
        h.click("제출", scroll = false)
        h.waitText("어떤 이유로 덮어씁니까? (필수)").performTextInput("전화로 확인")
        h.click("덮어쓰기", scroll = false)
        // Overwriting soft-deletes the earlier line with the typed reason. It also marks the trip
        // as logged, and all three live lines carry that trip's id.
        h.waitText("운행일지에 반영했어요 · 운행 1회 · 덮어씀 1")
        assertTrue(earlier.deleted && earlier.deletedReason == "전화로 확인")
        val now = h.stub.logLines.filter { !it.deleted }
        assertEquals(listOf("작업대기(주) 06:00~07:30", "상시대기 07:00~08:00", "상시대기 08:00~09:00"),
            now.map { "${it.category} ${it.start}~${it.end}" })
        assertTrue(now.all { it.day == "2026-01-11" && it.tripIds == listOf(trip) })
        assertTrue(h.stub.trips.single().logged)
        h.waitFor { !h.shows("운행일지 반영") }
    }
}
