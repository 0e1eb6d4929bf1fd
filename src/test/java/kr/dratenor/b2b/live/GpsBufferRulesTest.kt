/*
 * Checks GpsBuffer's batching against a MockWebServer fed with queued replies, with the app's
 * saved server pointed at it. The requests are read back afterwards in sent order.
 */
package kr.dratenor.b2b.live

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kr.dratenor.b2b.DratenorApp
import kr.dratenor.b2b.data.jsonOf
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GpsBufferRulesTest {
    @Test fun pointsGoInBatchesAndUnsentOnesGoBackAheadOfNewerOnes() = runBlocking {
        val srv = MockWebServer().apply { start() }
        val app = ApplicationProvider.getApplicationContext<DratenorApp>()
        app.prefs.server = srv.url("/").toString()
        fun reply(code: Int, accepted: Int = 0) = srv.enqueue(MockResponse().setResponseCode(code).setBody("""{"accepted":$accepted}"""))
        fun sentTimes() = JSONObject(srv.takeRequest().body.readUtf8()).getJSONArray("points").let { p -> (0 until p.length()).map { p.getJSONObject(it).getLong("t") } }
        // 1201 points with t from 0 to 1200. The first batch of 500 is accepted. The second batch,
        // 500..999, gets a 503, so the flush stops and keeps it.
        repeat(1201) { GpsBuffer.add(app, jsonOf("t" to it, "lat" to 37.5, "lng" to 127.0)) }
        reply(200, 500); reply(503)
        assertEquals(500, GpsBuffer.flush(app))
        GpsBuffer.add(app, jsonOf("t" to 5000, "lat" to 37.5, "lng" to 127.0))
        // The resent 500..999 batch gets a 400 and is dropped. The flush goes on with the
        // remaining 201 points plus the newer t 5000 point, and 202 of them are accepted.
        reply(400); reply(200, 202)
        assertEquals(202, GpsBuffer.flush(app))
        // Nothing is left, so no request is made, for four requests in total.
        assertEquals(0, GpsBuffer.flush(app))
        assertEquals((0L..499L).toList(), sentTimes())
        assertEquals((500L..999L).toList(), sentTimes())
        assertEquals((500L..999L).toList(), sentTimes())
        assertEquals((1000L..1200L).toList() + 5000L, sentTimes())
        assertEquals(4, srv.requestCount)
        srv.shutdown()
    }
}
