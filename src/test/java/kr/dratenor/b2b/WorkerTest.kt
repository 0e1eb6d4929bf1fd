/*
 * Exercises the home screens against the harness server. The tests cover clock-in and clock-out
 * with and without location, a trip run from the foreman's order, and taps queued while the server
 * is down. They also cover refused queued records, a callout answer and today's record list. Setup
 * that is not under test is posted straight to the server with tokens taken from invite codes, and
 * the UI is then driven by its texts. GPS fixes come from the shadow LocationManager, and the live
 * service runs only where a test needs its socket or tracker.
 */
package kr.dratenor.b2b

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kr.dratenor.b2b.data.OfflineQueue
import kr.dratenor.b2b.data.jsonOf
import kr.dratenor.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class WorkerTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The port comes from briefly opening a free socket. A later test can then start a new server
     * on that same port, and the app's saved address still reaches it.
     */
    private val h by lazy { Harness(compose, ServerSocket(0).use { it.localPort }) }
    private val lm by lazy { shadowOf(h.app.getSystemService(LocationManager::class.java)) }
    private val seoul = ZoneId.of("Asia/Seoul")

    @After fun tearDown() = h.stop()

    private fun start(code: String) = h.run { grantAll(); session(code); launch() }
    /**
     * Waits until at least one node with exactly this text exists.
     */
    private fun see(text: String) = h.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Taps the first match in tree order after scrolling it into view.
     */
    private fun tap(text: String) { see(text); compose.onAllNodesWithText(text)[0].performScrollTo().performClick() }
    /**
     * Requires exactly one node with this text. Its y position in root coordinates is used to
     * compare on-screen order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    /** Runs the main looper's clock on faster than real time: the server search on a failed call waits on it. */
    private fun until(check: () -> Boolean) = h.waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); check() }
    private fun post(code: String, path: String, vararg kv: Pair<String, Any?>) = h.call("POST", path, h.token(code), jsonOf(*kv))
    /**
     * False both while person 102 has no point list and while no point has this latitude.
     */
    private fun sent(lat: Double) = h.stub.gpsPoints[102L]?.any { it.lat == lat } == true
    /**
     * Only the latitude changes between fixes. The time is set to now so that every fix is
     * current.
     */
    private fun fix(lat: Double) = Location(GPS_PROVIDER).apply { latitude = lat; longitude = 127.0; accuracy = 5f; time = System.currentTimeMillis() }

    /**
     * Each clock record takes the fix current at its tap. After clock-out, the pending point is
     * still sent and no GPS listener is left.
     */
    @Test fun clockInAndOutWithTheTapsLocationRecordsGpsOnlyInBetween() {
        lm.simulateLocation(fix(37.60))
        start("HBD102")
        tap("출근")
        see("출근했어요")
        assertEquals(37.60, h.stub.attendance.single { it.kind == "in" }.lat!!, 0.0)
        h.liveService()
        // The next fix only reaches the tracker once it has registered its GPS listener.
        h.waitFor { lm.getLocationUpdateListeners(GPS_PROVIDER).isNotEmpty() }
        lm.simulateLocation(fix(37.61))
        // A user's clock-out comes after the tracker has taken the fix, not in the same millisecond.
        h.waitFor { sent(37.61) || File(h.app.filesDir, "gps.jsonl").let { it.exists() && "37.61" in it.readText() } }
        tap("퇴근")
        see("퇴근했어요")
        assertEquals(37.61, h.stub.attendance.single { it.kind == "out" }.lat!!, 0.0)
        h.waitFor { sent(37.61) }
        assertTrue(lm.getLocationUpdateListeners(GPS_PROVIDER).isEmpty())
    }

    @Test fun clockInWithLocationDeniedIsRecordedWithoutAPlace() {
        val scenario = start("HBL104")
        see("출근")
        // Permissions are denied only after the screen is up. The activity's request result is
        // then delivered by hand, with a denial for every requested permission.
        shadowOf(h.app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        tap("출근")
        scenario.onActivity { a ->
            val r = shadowOf(a).lastRequestedPermission
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { PERMISSION_DENIED })
        }
        see("출근했어요")
        // With no location the clock-in is still stored, with a null latitude.
        assertNull(h.stub.attendance.single().lat)
    }

    @Test fun driverWorksATripFromTheForemansOrderToDone() {
        // Clock-in is posted directly, so the screen opens waiting for the order with the start
        // button disabled.
        post("HBD102", "/api/attendance", "siteId" to 10, "kind" to "in", "clientId" to "a1")
        start("HBD102")
        see("반장의 출발 지시를 기다리는 중이에요")
        compose.onNodeWithText("작업 출발").assertIsNotEnabled()
        h.liveService()
        // The order is posted only once the stub holds a socket, and its memo must then appear on
        // the open screen.
        h.waitFor { h.stub.sockets.isNotEmpty() }
        post("HBF101", "/api/vehicles/201/order", "memo" to "북문 먼저")
        h.waitText("북문 먼저")
        tap("작업 출발")
        see("작업 중")
        tap("대기 중으로 바꾸기")
        see("대기 중")
        tap("작업 중으로 바꾸기")
        see("대기 중으로 바꾸기")
        tap("작업 완료")
        h.waitFor { h.stub.trips.singleOrNull()?.arriveAt != null }
        // The work, standby, work taps give three segments in that order, and the done tap sets
        // arriveAt.
        assertEquals(listOf("work", "standby", "work"), h.stub.trips.single().segments.map { it.kind })
    }

    @Test fun tapsWhileTheServerIsDownQueueAndGoOutInOrderWhenItIsBack() {
        post("HBD102", "/api/attendance", "siteId" to 10, "kind" to "in", "clientId" to "a1")
        post("HBF101", "/api/vehicles/201/order")
        val scenario = start("HBD102")
        h.waitText("출발 지시 ·")
        // From here each tap fails to reach the server and is queued, so the unsent count rises by
        // one per tap: 1, 2, 3.
        h.stub.stop()
        tap("작업 출발")
        until { h.shows("전송 대기") }
        h.waitText("보내지 못한 기록 1건")
        tap("대기 중으로 바꾸기")
        h.waitText("보내지 못한 기록 2건")
        tap("작업 완료")
        h.waitText("보내지 못한 기록 3건")
        // The new server is seeded with the old tokens, attendance and orders, so that the queued
        // records can be accepted. The trip itself exists only once the queue replays.
        val back = StubServer().apply {
            tokens += h.stub.tokens; attendance += h.stub.attendance; orders += h.stub.orders
            start(URI(h.url).port)
        }
        try {
            // The activity is brought back to RESUMED before the wait for the replay.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            until { back.trips.singleOrNull()?.arriveAt != null }
            // The done tap becomes arriveAt rather than a segment, so the replay kept start,
            // standby and done in their order.
            assertEquals(listOf("work", "standby"), back.trips.single().segments.map { it.kind })
            h.waitFor { !h.shows("보내지 못한 기록") }
        } finally { back.stop() }
    }

    @Test fun recordsTheServerRefusesShowWithRetryAndClear() {
        val fm = h.token("HBF101")
        val theirs = h.call("POST", "/api/trips", fm, jsonOf("siteId" to 10, "vehicleId" to 201, "clientId" to "f1")).getLong("id")
        // Two items are queued before launch. The first is a trip start that clashes with the
        // foreman's trip on vehicle 201. The second is a segment whose trip ref names a client id
        // that was never created.
        h.app.queue.add(OfflineQueue.Item("POST", "/api/trips", jsonOf("siteId" to 10, "clientId" to "c1"), "작업 출발"))
        h.app.queue.add(OfflineQueue.Item("POST", "/api/trips/{trip:lost}/segment", jsonOf("kind" to "standby"), "대기"))
        start("HBD102")
        h.waitText("서버가 받지 못한 기록 2건")
        h.waitText("작업 출발: 3호차는 이미 운행 중이에요.")
        h.waitText("대기: 작업 출발 기록이 먼저 들어가지 않았어요.")
        // Ending the foreman's trip frees the vehicle. On retry the start then goes through, while
        // the unresolved ref fails again and remains the one record.
        h.call("POST", "/api/trips/$theirs/arrive", fm, jsonOf())
        tap("다시 보내기")
        h.waitText("서버가 받지 못한 기록 1건")
        // The resent trip is the driver's own with client id c1, not a proxy record.
        assertTrue(h.stub.trips.any { it.clientId == "c1" && !it.proxy })
        tap("알았어요 · 지우기")
        h.waitFor { !h.shows("서버가 받지 못한 기록") }
        assertTrue(h.app.queue.failed().isEmpty())
    }

    @Test fun aCallOutIsAnsweredFromTheHomeCard() {
        // Posted by the foreman before the HBL104 session launches, so the card is there at start.
        post("HBF101", "/api/callouts", "siteId" to 10, "target" to "all", "place" to "차고지", "memo" to "삽 챙기기")
        start("HBL104")
        h.waitText("삽 챙기기")
        tap("갑니다")
        see("갑니다로 전달했어요")
        // The answer is stored as status coming for person 104.
        assertEquals("coming", h.stub.callouts.single().answerOf(104)!!.status)
    }

    @Test fun todaysRecordsListTodaysWorkInTimeOrderWithTimes() {
        val d = h.token("HBD102")
        val now = Instant.now()
        // Two hours before today's midnight in Seoul, so the old trip falls on the previous day
        // and must not be listed.
        val yesterday = LocalDate.now(seoul).atStartOfDay(seoul).minusHours(2).toInstant()
        // The times are seconds apart: in at -4 s, trip start at -3 s, arrive at -2 s, out at -1
        // s. This fixes the expected order. The clock-in is posted by the foreman for person 102,
        // so the proxy label must appear.
        post("HBF101", "/api/attendance", "siteId" to 10, "personId" to 102, "kind" to "in", "clientId" to "a1", "at" to "${now.minusSeconds(4)}")
        val old = h.call("POST", "/api/trips", d, jsonOf("clientId" to "t0", "at" to "$yesterday")).getLong("id")
        h.call("POST", "/api/trips/$old/arrive", d, jsonOf("at" to "${yesterday.plusSeconds(60)}"))
        val id = h.call("POST", "/api/trips", d, jsonOf("clientId" to "t1", "at" to "${now.minusSeconds(3)}")).getLong("id")
        h.call("POST", "/api/attendance", d, jsonOf("siteId" to 10, "kind" to "out", "clientId" to "a2", "at" to "${now.minusSeconds(1)}"))
        h.call("POST", "/api/trips/$id/arrive", d, jsonOf("at" to "${now.minusSeconds(2)}"))
        start("HBD102")
        see("작업 출발 · 3호차") // attendance may show a moment before the trips
        see("퇴근")
        // Exactly one start entry shows that yesterday's trip was left out.
        assertEquals(1, compose.onAllNodesWithText("작업 출발 · 3호차").fetchSemanticsNodes().size)
        assertTrue(top("작업 출발 · 3호차") < top("작업 완료") && top("작업 완료") < top("퇴근"))
        // The clock-out time is checked as HH:mm in Seoul.
        assertTrue(h.shows("반장 대리 기록") && h.shows(DateTimeFormatter.ofPattern("HH:mm").withZone(seoul).format(now.minusSeconds(1))))
    }
}
