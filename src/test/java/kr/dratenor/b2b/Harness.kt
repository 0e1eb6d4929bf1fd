package kr.dratenor.b2b

import android.Manifest
import android.os.PowerManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kr.dratenor.b2b.live.Live
import kr.dratenor.b2b.ui.MainActivity
import kr.dratenor.stub.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Test helper: the stand-in server on a free loopback port and the app as a user meets it. */
class Harness(val compose: ComposeTestRule) {
    val stub = StubServer(File("stubs/seed.json"))
    val url: String = stub.start()
    val app: DratenorApp get() = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient()

    init {
        Live.appVisible = false; Live.openRoomId = -1L; Live.connected.value = false
    }

    /** What the setup screen asks for, granted as a user would. */
    fun grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.USE_FULL_SCREEN_INTENT)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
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

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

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
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring = true)[0]
    }

    fun waitFor(timeout: Long = 15_000, check: () -> Boolean) = compose.waitUntil(timeout) { check() }

    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun stop() { stub.stop() }
}
