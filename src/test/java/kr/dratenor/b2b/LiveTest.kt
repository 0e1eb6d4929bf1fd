/*
 * Exercises the live connection end to end. A call-out raised through the stub reaches
 * LiveService, which posts an alarm notification whose full-screen intent targets AlarmActivity.
 * The test opens that intent itself and answers on it. Other tests cover background notifications,
 * sign-out on a revoked session, an answer queued while the stub is down, a late reply leaving a
 * newer alarm alone, and channel names after the language switch. connect() must run first so the
 * service is connected before any event is raised.
 */
package kr.dratenor.b2b

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import kr.dratenor.b2b.data.Time
import kr.dratenor.b2b.live.Live
import kr.dratenor.b2b.ui.AlarmActivity
import kr.dratenor.b2b.ui.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LiveTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h by lazy { Harness(compose) }
    private val nm by lazy { h.app.getSystemService(NotificationManager::class.java) }
    /**
     * AlarmActivity scenarios are launched here rather than through Harness.launch, so this list
     * must close them.
     */
    private val opened = mutableListOf<ActivityScenario<*>>()

    @After fun tearDown() { opened.forEach { it.close() }; h.stop() }

    /**
     * launch = false leaves MainActivity closed, so the alarm path runs with only the service.
     */
    private fun connect(launch: Boolean): ActivityScenario<MainActivity>? {
        h.grantAll(); h.session("HBD102")
        val s = if (launch) h.launch() else null
        h.liveService()
        h.waitFor { Live.connected.value }
        return s
    }

    private fun notes() = shadowOf(nm).allNotifications
    private fun titles() = notes().map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
    /**
     * Status of person 102's answer on the latest call-out.
     */
    private fun answer() = h.stub.callouts.last().answers.first { it.personId == 102L }.status

    /** The foreman's call-out over the live socket and its alarm notification's full-screen intent. */
    private fun alarm(): Intent {
        // The next 06:30 is used as the assemble time, which open() later expects on screen.
        val at = Time.nextAt("06:30")
        val id = h.call("POST", "/api/callouts", h.token("HBF101"), JSONObject().put("siteId", 10).put("target", "all")
            .put("place", "차고지").put("assembleAt", at).put("memo", "제설 출동")).getLong("id")
        // Reads the intent held by the call-out notification's full-screen PendingIntent through
        // Robolectric's shadow.
        fun ring() = notes().firstOrNull { it.channelId == DratenorApp.CH_CALLOUT }?.let { shadowOf(it.fullScreenIntent).savedIntent }
        // Waits until the callout JSON extra carries this call-out's id, so an earlier alarm's
        // notification is never taken.
        h.waitFor { ring()?.getStringExtra("callout")?.let { JSONObject(it).optLong("id") } == id }
        val i = ring()!!
        assertEquals(AlarmActivity::class.java.name, i.component?.className)
        return i
    }

    private fun open(i: Intent): AlarmActivity {
        lateinit var a: AlarmActivity
        ActivityScenario.launch<AlarmActivity>(i).also { opened += it }.onActivity { a = it }
        h.waitText("집결 · 차고지 06:30"); h.waitText("제설 출동")
        return a
    }

    /**
     * Reads started activities until one targets MainActivity or none remain. Each read consumes
     * its entry.
     */
    private fun mainStarted() = generateSequence { shadowOf(h.app).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name }

    @Test fun aCallOutRingsTheAlarmScreenWhichMarksSeenAndAnswers() {
        connect(false)
        val a = open(alarm())
        // A touch on the alarm screen is enough to mark the call-out seen at the stub.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        h.waitFor { answer() == "seen" }
        compose.onNodeWithText("갑니다").performClick()
        h.waitFor { answer() == "coming" }
        // Answering closes the screen, opens the main app and clears the alarm notification.
        h.waitFor { a.isFinishing }
        assertTrue(mainStarted())
        assertTrue(notes().none { it.channelId == DratenorApp.CH_CALLOUT })
    }

    @Test fun laterOnlyStopsTheAlarmAndAnAnswerWithoutTheServerIsQueued() {
        connect(false)
        val i = alarm()
        var a = open(i)
        // The later choice only silences the alarm. The answer stays seen and the main app is not
        // opened.
        compose.onNodeWithText("나중에 앱에서 답하기").performClick()
        h.waitFor { a.isFinishing }
        assertTrue(notes().none { it.channelId == DratenorApp.CH_CALLOUT })
        h.waitFor { answer() == "seen" }
        assertTrue(!mainStarted())
        // The first scenario is closed before the same intent is opened again.
        opened.removeAt(0).close()
        a = open(i)
        // With the stub down the answer cannot be sent, so it is held in app.queue as one entry.
        h.stub.stop()
        compose.onNodeWithText("갑니다").performClick()
        h.waitText("응답을 저장해 뒀어요")
        assertEquals(1, h.app.queue.size)
    }

    @Test fun anOldCallOutsAnswerLeavesTheNextCallOutsScreenAlone() {
        connect(false)
        val a = open(alarm())
        val next = alarm()
        // The answer to the first call-out is still on its way when the next one's alarm reaches the screen.
        synchronized(h.stub.lock) {
            compose.onNodeWithText("갑니다").performClick()
            // The alarm notification clears on the tap, while the reply is still held back by the
            // lock.
            h.waitFor { notes().none { it.channelId == DratenorApp.CH_CALLOUT } }
            // Delivers the second call-out to the same activity as a new intent.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, next)
        }
        // The refused reply for the first call-out comes back well within this wait.
        runCatching { h.waitFor(3_000) { a.result.isNotBlank() } }
        // runCatching lets the 3 s wait time out, which is the expected outcome. The first
        // call-out's reply must leave result blank and the screen open.
        assertEquals("", a.result)
        assertTrue(!a.isFinishing)
    }

    @Test fun orderNoticeAndChatNotifyInTheBackground() {
        // CREATED moves the app to the background, so events arrive as notifications.
        connect(true)!!.moveToState(Lifecycle.State.CREATED)
        val fore = h.token("HBF101")
        h.call("POST", "/api/vehicles/201/order", fore, JSONObject().put("memo", "바로 출발"))
        h.call("POST", "/api/chat/rooms/301/messages", fore, JSONObject().put("body", "내일 6시").put("kind", "notice"))
        h.waitFor { titles().containsAll(listOf("3호차 출발하세요", "공지 · 김반장")) }
        h.call("POST", "/api/chat/rooms/301/messages", h.token("HBD103"), JSONObject().put("body", "네"))
        // A chat message from another driver must notify under that sender's name.
        h.waitFor { "박기사" in titles() }
    }

    @Test fun aRevokedSessionSignsTheAppOut() {
        connect(true)
        // Revoking at the stub while connected must sign the app out and leave a notice.
        h.stub.revoke(102)
        h.waitText("초대코드로 시작하기")
        assertEquals("", h.app.prefs.token)
        assertTrue("다시 로그인해 주세요" in titles())
    }

    @Test fun switchingTheLanguageRenamesTheChannels() {
        connect(true)
        h.click("영어로 바꾸기", scroll = false)
        h.waitText("Switch to Korean")
        // Every channel is renamed, not only the call-out one.
        assertEquals(listOf("Emergency call-out", "Site notices", "Chat", "Stay connected"),
            listOf(DratenorApp.CH_CALLOUT, DratenorApp.CH_NOTICE, DratenorApp.CH_CHAT, DratenorApp.CH_LIVE)
                .map { nm.getNotificationChannel(it).name.toString() })
    }
}
