/*
 * Drives PushService directly under Robolectric. The test builds the service, feeds it
 * RemoteMessages made from string pairs, and reads the posted notifications back from the shadow
 * NotificationManager by channel id. The session is opened before the service is created. After
 * onNewToken, the stub server is polled rather than read at once, because the token upload is
 * checked only once it has landed.
 */
package kr.dratenor.b2b

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import kr.dratenor.b2b.live.LiveService
import kr.dratenor.b2b.live.PushService
import kr.dratenor.b2b.ui.AlarmActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PushTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Built on first use inside the test, so the compose rule is already applied when Harness
     * receives it; tearDown stops this same instance.
     */
    private val h by lazy { Harness(compose) }

    @After fun tearDown() = h.stop()

    /**
     * Each pair becomes a string extra in the Bundle that RemoteMessage wraps, so the pairs reach
     * the service as the message data; a repeated key keeps its last value.
     */
    private fun push(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    @Test fun fcmPushesPostTheNotificationsAndANewTokenReachesTheServer() {
        h.grantAll(); h.session("HBD102")
        val svc = Robolectric.buildService(PushService::class.java).create().get()
        val notes = shadowOf(h.app.getSystemService(NotificationManager::class.java))
        // single fails unless the channel holds exactly one notification, so each channel may be
        // posted to only once in this test.
        fun note(ch: String) = notes.allNotifications.single { it.channelId == ch }
        fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

        // A callout push must do three things: post on the callout channel, carry a full-screen
        // intent aimed at AlarmActivity, and start LiveService. The three asserts check each of
        // these.
        svc.onMessageReceived(push("channel" to "callout", "title" to "비상 소집", "body" to "차고지 06:30", "calloutId" to "7"))
        val alarm = note(DratenorApp.CH_CALLOUT)
        assertEquals("비상 소집", title(alarm))
        assertEquals(AlarmActivity::class.java.name, shadowOf(alarm.fullScreenIntent).savedIntent.component?.className)
        assertEquals(LiveService::class.java.name, shadowOf(h.app).nextStartedService.component?.className)

        // The event value is cut-off JSON. The notice must still be posted under its title, so an
        // unreadable event does not block the notification.
        svc.onMessageReceived(push("event" to "{\"type\":", "channel" to "notice", "title" to "공지 · 김반장", "body" to "내일 6시"))
        assertEquals("공지 · 김반장", title(note(DratenorApp.CH_NOTICE)))

        // Person 102 is the person behind the HBD102 session opened above.
        svc.onNewToken("fcm-token-1")
        h.waitFor { h.stub.devices.any { it.pushToken == "fcm-token-1" && it.personId == 102L } }
    }
}
