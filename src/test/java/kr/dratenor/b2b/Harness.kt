package kr.dratenor.b2b

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import kr.dratenor.b2b.live.Live
import kr.dratenor.b2b.live.LiveService
import kr.dratenor.b2b.ui.MainActivity
import kr.dratenor.stub.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Test helper: the stand-in server on a free loopback port and the app as a user meets it. */
class Harness(val compose: ComposeTestRule, port: Int = 0) {
    val stub = StubServer(File("stubs/seed.json"))
    val url: String = stub.start(port)
    val app: DratenorApp get() = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient()

    init {
        Live.appVisible = false; Live.openRoomId = -1L; Live.connected.value = false
        // Each test has a new Application; lifecycle's shared factory would build AppVm with the first one.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    /** What the setup screen asks for, granted as a user would. */
    fun grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.USE_FULL_SCREEN_INTENT)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Robolectric's notification service always denies full-screen intents; Android answers from the permission.
        val nms = Class.forName("android.app.INotificationManager")
        val real = ReflectionHelpers.callStaticMethod<Any>(NotificationManager::class.java, "getService")
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", Proxy.newProxyInstance(nms.classLoader, arrayOf(nms)) { _, m, a ->
            if (m.name == "canUseFullScreenIntent") app.checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) == PackageManager.PERMISSION_GRANTED
            else m.invoke(real, *(a ?: emptyArray()))
        })
    }

    /** A stored session as a past sign-in leaves it; the app restores it at start. */
    fun session(code: String): JSONObject {
        val r = call("POST", "/api/auth/code", null, JSONObject().put("code", code).put("client", "app")
            .put("consents", JSONObject().put("privacy", true).put("location", true)))
        app.prefs.server = url
        app.prefs.token = r.getString("token")
        app.prefs.meJson = r.getJSONObject("me").toString()
        return r
    }

    private val opened = mutableListOf<ActivityScenario<*>>()
    private val services = mutableListOf<ServiceController<LiveService>>()
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { opened += it }

    /** Robolectric records a started service without running it: the device runs the last one the app asked for. */
    fun liveService(): LiveService {
        var intent = shadowOf(app).nextStartedService ?: android.content.Intent(app, LiveService::class.java)
        while (true) intent = shadowOf(app).nextStartedService ?: break
        return Robolectric.buildService(LiveService::class.java, intent).create().startCommand(0, 1).also { services += it }.get()
    }

    /** A request made as another person would, straight to the stand-in. */
    fun call(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url(url + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        if (token != null) req.header("Authorization", "Bearer $token")
        http.newCall(req.build()).execute().use { res ->
            val text = res.body!!.string()
            return JSONObject(if (text.startsWith("{")) text else "{\"value\":$text}").put("status", res.code)
        }
    }

    fun token(code: String): String = call("POST", "/api/auth/code", null, JSONObject().put("code", code)
        .put("client", "app").put("consents", JSONObject().put("privacy", true).put("location", true))).getString("token")

    fun waitText(text: String, timeout: Long = 15_000): SemanticsNodeInteraction {
        waitFor(timeout) { shows(text) }
        return compose.onAllNodesWithText(text, substring = true)[0]
    }

    /**
     * While a test waits, the device goes on: Robolectric's main-thread clock keeps pace with real time (a
     * refresh the app puts off by 300 ms comes due), and each later start reaches the running service.
     */
    fun waitFor(timeout: Long = 15_000, check: () -> Boolean) {
        var last = System.currentTimeMillis()
        compose.waitUntil(timeout) {
            val now = System.currentTimeMillis()
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS); last = now
            services.lastOrNull()?.let { s -> while (true) s.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0) }
            check()
        }
    }

    /**
     * Taps the i-th node showing exactly this text once it is there; scroll = false for dialogs and menus.
     * A node scrolled into view lands at the screen's foot, so a snackbar there is waited out first.
     */
    fun click(text: String, i: Int = 0, scroll: Boolean = true) {
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > i }
        if (scroll) waitFor { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion)).fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText(text)[i].apply { if (scroll) performScrollTo() }.performClick()
    }

    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** An activity or service left running would keep its effects going into the next test. */
    fun stop() { opened.forEach { runCatching { it.close() } }; services.forEach { runCatching { it.destroy() } }; stub.stop() }
}
