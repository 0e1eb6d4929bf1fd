package kr.dratenor.b2b.live

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.dratenor.b2b.DratenorApp
import kr.dratenor.b2b.data.jsonOf

/**
 * FCM 수신 + 토큰 동기화. 토큰을 /api/devices 에 등록한다.
 * 수신한 data 페이로드는 PushMap 으로 LiveEvent 로 바꿔 LiveService.notifyFor 로 알림을 만든다.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        register(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val app = DratenorApp.instance
        // A device with no login token ignores pushes entirely.
        if (app.prefs.token.isBlank()) return // 미로그인 기기는 무음 수신
        // A payload that maps to no event is dropped without a notification.
        val ev = PushMap.eventFor(message.data) ?: return
        // 알림 표시.
        LiveService.notifyFor(this, ev)
        // 라이브 서비스를 시작한다.
        LiveService.start(this)
    }

    companion object {
        /** 현재 토큰을 가져와 등록한다. */
        fun syncToken(context: Context) {
            // Firebase is initialised on demand. If it cannot be initialised, no token is fetched.
            if (FirebaseApp.getApps(context).isEmpty()) {
                if (FirebaseApp.initializeApp(context) == null) return
            }
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> register(context, token) }
        }

        private fun register(context: Context, token: String) {
            val app = DratenorApp.instance
            // The push token is saved whether or not the user is logged in.
            app.prefs.pushToken = token
            if (app.prefs.token.isBlank()) return // 미로그인이면 토큰만 저장하고 서버 등록은 건너뛴다
            CoroutineScope(Dispatchers.IO).launch {
                // A registration failure is ignored. No retry happens here.
                try { app.api.obj("POST", "/api/devices", jsonOf("platform" to "android", "pushToken" to token)) }
                catch (_: Exception) {}
            }
        }
    }
}
