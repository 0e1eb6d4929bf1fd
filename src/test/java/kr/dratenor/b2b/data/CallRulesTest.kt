/*
 * Tests Api's server-swap rules. A MockWebServer answers /bad with a 500 and an error body and
 * every other path with ok, while the dead address is port 1 on localhost. Each call sets the
 * saved server first, then runs api.obj blocking and wraps the outcome in a Result. finder records
 * every address it is asked about and returns a fixed replacement, so asked counts the swap
 * attempts.
 */
package kr.dratenor.b2b.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CallRulesTest {
    private val alive = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/bad")
                MockResponse().setResponseCode(500).setBody("""{"error":"server","message":"망가졌어요"}""")
            else MockResponse().setBody("""{"ok":true}""")
        }
        start()
    }
    private val up = alive.url("/").toString().trimEnd('/')
    private val dead = "http://127.0.0.1:1"
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())
    private val asked = mutableListOf<String>()
    private fun api(to: String) = Api(prefs).apply { finder = { asked += it; to } }
    private fun call(api: Api, method: String, path: String, body: JSONObject? = null, from: String = dead): Result<JSONObject?> {
        prefs.server = from
        return runCatching { runBlocking { api.obj(method, path, body) } }
    }

    @After fun end() = alive.shutdown()

    @Test fun aDeadServerIsSwappedOnceAWhileAndOnlySafeRequestsAreResent() {
        val a = api(up)
        assertTrue(call(a, "GET", "/x").getOrThrow()!!.optBoolean("ok"))
        // The dead server was swapped once: the finder was asked about it, and the replacement was
        // saved.
        assertEquals(listOf(dead) to up, asked to prefs.server)
        // The same Api, failing again right away, does not ask the finder a second time: asked
        // stays at 1.
        assertTrue(call(a, "GET", "/x").exceptionOrNull() is IOException)
        assertEquals(1, asked.size)
        // A fresh Api swaps the server, but a POST without clientId is not resent, so it fails
        // even though up is now saved.
        assertTrue(call(api(up), "POST", "/x", jsonOf("n" to 1)).exceptionOrNull() is IOException)
        assertEquals(up, prefs.server)
        // A POST carrying clientId is resent after the swap and succeeds.
        assertTrue(call(api(up), "POST", "/x", jsonOf("clientId" to "c")).isSuccess)
        assertTrue(call(api(dead), "GET", "/x").exceptionOrNull() is IOException)
        // A 500 from a reachable server becomes ApiException with its status and message, without
        // asking the finder, so asked stays at 4.
        val e = call(api(dead), "GET", "/bad", from = up).exceptionOrNull() as ApiException
        assertEquals(listOf(500, "망가졌어요", 4), listOf(e.status, e.message, asked.size))
        // Only three requests reached the live server: the first GET, the POST with clientId, and
        // /bad.
        assertEquals(3, alive.requestCount)
    }
}
