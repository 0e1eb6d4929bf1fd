/*
 * Shows a full-screen callout alert over the lock screen, built from a JSON string extra named
 * "callout", and lets the user answer it. show parses each incoming intent into the callout and
 * calloutId state. When the id changes, it also clears seenSent and result, and the Compose UI
 * redraws from callout and result. The first touch or answer posts a one-time seen mark through
 * markSeen. answer posts the response, or queues it when OfflineQueue.retryLater accepts the
 * error. After 900 ms it opens MainActivity and finishes, unless a different callout has replaced
 * the one answered.
 */
package kr.dratenor.b2b.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.dratenor.b2b.DratenorApp
import kr.dratenor.b2b.data.Api
import kr.dratenor.b2b.data.OfflineQueue
import kr.dratenor.b2b.data.Time
import kr.dratenor.b2b.data.jsonOf
import kr.dratenor.b2b.data.str
import kr.dratenor.b2b.i18n.t
import kr.dratenor.b2b.i18n.tx
import kr.dratenor.b2b.live.LiveService
import org.json.JSONObject

/**
 * 잠금 화면 위로 화면을 켜고 올라오는 비상 소집 화면.
 * "갑니다 / 못 갑니다" 응답을 보내거나, 나중에 앱에서 답하도록 알람만 끈다.
 */
class AlarmActivity : ComponentActivity() {
    /**
     * Id of the callout on screen; 0 means none, and markSeen does nothing for ids of zero or
     * below.
     */
    private var calloutId = 0L
    /**
     * Makes the seen request go out at most once per callout; show resets it when a callout with
     * another id arrives.
     */
    private var seenSent = false

    /**
     * Every touch passes through here, so the first touch on the screen counts as seeing the
     * callout.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        markSeen()
    }

    /** 터치 또는 응답 — 어느 쪽이든 사람이 화면에 닿은 첫 순간을 기록한다. */
    private fun markSeen() {
        if (seenSent || calloutId <= 0) return
        // The flag is set before launching, so repeated touches start no duplicate requests; a
        // failed seen request is therefore never retried.
        seenSent = true
        // The id is copied so a callout switch during the request cannot change which callout gets
        // marked.
        val id = calloutId
        DratenorApp.instance.appScope.launch {
            try {
                DratenorApp.instance.api.obj("POST", "/api/callouts/$id/seen")
            } catch (e: Exception) {
                // 실패는 무시한다.
            }
        }
    }

    /** 확인 기록을 남기고 울리고 있는 알람을 멈춘다. */
    fun stopAlarm() {
        markSeen()
        LiveService.cancelCallout(this)
    }

    /**
     * callout and result are Compose state, so assigning them in show or answer redraws the
     * screen.
     */
    var callout by mutableStateOf(JSONObject())
        private set

    var result by mutableStateOf("")
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 27 the activity methods are used; older versions get the equivalent window
        // flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Runs before setContent so the first composition already has the callout data.
        show(intent)

        val api = DratenorApp.instance.api
        setContent {
            DratenorTheme {
                val scope = rememberCoroutineScope()
                val c = callout
                Column(
                    Modifier.fillMaxSize().background(Color(0xFF7F1D1D)).safeDrawingPadding().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Spacer(Modifier.height(24.dp))
                    Text(
                        t("비상 소집"),
                        color = Color.White,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 50.sp,
                    )
                    // createdBy fills {0}, and createdAt formatted by Time.hhmm fills {1}.
                    Text(
                        t("{0} 반장 · {1}", c.str("createdBy"), Time.hhmm(c.str("createdAt"))),
                        color = Color(0xFFFECACA),
                        fontSize = 18.sp,
                    )
                    // Shown when either place or assembleAt is present. Blank parts are filtered
                    // out before joining, so with only a place the text holds just the place, with
                    // no stray space.
                    if (c.str("place").isNotBlank() || c.str("assembleAt").isNotBlank()) {
                        Text(
                            t(
                                "집결 · {0}",
                                listOf(t(c.str("place")), Time.hhmm(c.str("assembleAt")))
                                    .filter { it.isNotBlank() }.joinToString(" "),
                            ),
                            color = Color.White,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    if (c.str("memo").isNotBlank()) {
                        Text(
                            if (c.optBoolean("pushed")) tx(c.str("memo")) else c.str("memo"),
                            color = Color.White,
                            fontSize = 22.sp,
                        )
                    }

                    // The weighted spacer pushes the result text and buttons to the bottom of the
                    // screen.
                    Spacer(Modifier.weight(1f))

                    if (result.isNotBlank()) {
                        Text(result, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                    BigButton(t("갑니다"), { answer(scope, api, "coming") }, fill = C.okFill, height = 96)
                    BigButton(t("못 갑니다"), { answer(scope, api, "not_coming") }, fill = Color(0xFF475569), height = 72)
                    // Silences the alarm and closes without sending any response.
                    LineButton(t("나중에 앱에서 답하기"), { stopAlarm(); finish() }, color = C.ink2)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return the newest callout.
        setIntent(intent)
        show(intent)
    }

    private fun show(intent: Intent?) {
        // A missing or malformed extra gives an empty object, so calloutId becomes 0 and markSeen
        // stays inactive.
        val c = intent?.getStringExtra("callout")?.let {
            try { JSONObject(it) } catch (e: Exception) { null }
        } ?: JSONObject()
        // 같은 액티비티를 새 소집으로 다시 띄우는 경우, 이전 소집의 '읽음/결과'
        // 상태가 남아 있으면 이번 소집에 대한 첫 터치를 놓치게 된다. 소집이
        // 바뀐 시점에 상태를 함께 씻어 낸다.
        if (c.optLong("id") != calloutId) {
            seenSent = false
            result = ""
        }
        calloutId = c.optLong("id")
        callout = c
    }

    private fun answer(scope: CoroutineScope, api: Api, answer: String) {
        scope.launch {
            // The id is captured before the network call so it can be compared with calloutId
            // afterwards, in case show has replaced the callout meanwhile.
            val id = calloutId
            // The alarm is silenced and the seen mark recorded before waiting on the network.
            stopAlarm()
            val msg = try {
                api.obj("POST", "/api/callouts/$id/respond", jsonOf("answer" to answer))
                if (answer == "coming") t("갑니다로 전달했어요.") else t("못 갑니다로 전달했어요.")
            } catch (e: Exception) {
                // 일시 장애는 응답을 잃지 않도록 큐에 적재한다.
                if (OfflineQueue.retryLater(e)) {
                    // The queued item repeats the direct request's method, path and body, plus a
                    // label.
                    DratenorApp.instance.queue.add(OfflineQueue.Item(
                        "POST", "/api/callouts/$id/respond",
                        jsonOf("answer" to answer),
                        if (answer == "coming") "소집 응답(갑니다)" else "소집 응답(못 갑니다)",
                    ))
                    t("통신이 안 돼서 응답을 저장해 뒀어요. 연결되면 보내요.")
                } else {
                    // 다시 보내도 소용없는 오류는 큐에 넣지 않는다.
                    t("보내지 못했어요. 앱에서 다시 눌러 주세요.")
                }
            }
            // The screen shows the result only while it still shows the callout that was answered.
            if (id == calloutId) result = msg
            // The pause gives the user time to read the result before the screen leaves.
            delay(900)
            // 기다리는 사이 다른 소집으로 바뀌었으면 이 화면을 그대로 둔다.
            if (id != calloutId) return@launch
            // Started with FLAG_ACTIVITY_NEW_TASK.
            startActivity(Intent(this@AlarmActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }

}
