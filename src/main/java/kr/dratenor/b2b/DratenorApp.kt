/*
 * Creates the app's long-lived objects once per process and registers its notification channels.
 * In onCreate, Prefs comes first; it supplies the saved language to Lang, the server to Api, and
 * the storage for OfflineQueue. Api and the queue are linked through lambdas, so queued calls and
 * health checks go back through Api. A language change rebuilds the channels so their labels
 * follow it.
 */
package kr.dratenor.b2b

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kr.dratenor.b2b.data.Api
import kr.dratenor.b2b.data.OfflineQueue
import kr.dratenor.b2b.data.Prefs
import kr.dratenor.b2b.data.ServerFinder
import kr.dratenor.b2b.i18n.Lang
import kr.dratenor.b2b.i18n.t
import kr.dratenor.b2b.live.Live
import kr.dratenor.b2b.live.LiveService

// Application — owns the single long-lived objects.
class DratenorApp : Application() {
    companion object {
        /**
         * Assigned at the start of onCreate; because it is lateinit, reading it before then
         * throws.
         */
        lateinit var instance: DratenorApp
            private set

        /**
         * Android keeps a channel's sound, vibration and importance after its first creation, so
         * changing those settings needs a new id.
         */
        const val CH_CALLOUT = "callout_v1"
        const val CH_NOTICE = "notice_v1"
        const val CH_CHAT = "chat_v1"
        const val CH_LIVE = "live_v1"
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others; Main.immediate runs at
     * once when already on the main thread.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    lateinit var prefs: Prefs
    lateinit var api: Api
    lateinit var queue: OfflineQueue

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        Lang.init(prefs.lang, { prefs.lang = it }, { onLangChanged() })

        // Uses the first baked server, or an empty string when that list is empty.
        if (prefs.server.isBlank()) prefs.server = ServerFinder.baked().firstOrNull().orEmpty()

        api = Api(prefs)
        api.finder = { dead -> ServerFinder.find(this, prefs.server, dead) }
        queue = OfflineQueue(
            prefs,
            { m, p, b -> api.call(m, p, b) },
            { api.obj("GET", "/api/health")?.optBoolean("ok") == true },
            { Live.myId },
        )
        Live.myId = prefs.meId
        createChannels()
    }

    /**
     * Clears the GPS flag, the token and cached profile JSON, and sets Live's ids to -1.
     */
    fun clearSession() {
        prefs.gpsOn = false
        prefs.token = ""; prefs.meJson = ""; prefs.accountJson = ""
        Live.myId = -1L; Live.openRoomId = -1L
    }

    private fun onLangChanged() {
        createChannels()
        // Restart the live service while signed in.
        if (prefs.token.isNotBlank()) LiveService.start(this)
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        // Plays the default alarm sound with alarm usage, bypasses Do Not Disturb, and repeats an
        // 800 ms buzz three times with 400 ms pauses.
        val callout = NotificationChannel(CH_CALLOUT, t("비상 소집"), NotificationManager.IMPORTANCE_HIGH).apply {
            description = t("반장이 보낸 비상 소집. 알람처럼 울려요.")
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 800, 400, 800, 400, 800)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            )
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val notice = NotificationChannel(CH_NOTICE, t("현장 공지"), NotificationManager.IMPORTANCE_HIGH).apply {
            description = t("반장이 보낸 공지")
            enableVibration(true)
        }
        val chat = NotificationChannel(CH_CHAT, t("채팅"), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = t("단톡방과 1:1 채팅")
        }
        val live = NotificationChannel(CH_LIVE, t("연결 유지"), NotificationManager.IMPORTANCE_MIN).apply {
            description = t("소집 알림을 바로 받기 위해 서버와 연결을 유지해요")
            setShowBadge(false)
        }
        // Creating an existing channel again only updates its name and description, so this is
        // enough after a language change.
        nm.createNotificationChannels(listOf(callout, notice, chat, live))
    }
}
