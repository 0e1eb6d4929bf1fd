/*
 * Tests OfflineQueue alone, with an in-memory QueueStore and lambdas for sending, server health
 * and the current person id. The send lambda records each path, then runs the swappable answer.
 * Each test changes answer, healthy or me between flushes to steer the outcome.
 */
package kr.dratenor.b2b.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueRulesTest {
    private class Store : QueueStore {
        /**
         * Starts as an empty queue with no trip ids, no owner (-1) and no failures.
         */
        override var queueJson = "[]"; override var tripIdsJson = "{}"; override var queueOwner = -1L; override var failedJson = "[]"
    }
    private val store = Store()
    private val sent = mutableListOf<String>()
    private var answer: (String) -> Any? = { null }
    private var healthy = true
    private var me = 7L
    private val q = OfflineQueue(store, { _, p, _ -> sent += p; answer(p) }, { healthy }, { me })
    private fun item(path: String, vararg kv: Pair<String, Any?>) = OfflineQueue.Item("POST", path, jsonOf(*kv), path)
    private fun flush() = runBlocking { q.flush() }

    @Test fun refusalsParkTheRecordWhileOtherFailuresKeepItsPlace() {
        q.add(item("/a")); q.add(item("/b")); q.add(item("/c"))
        // The 409 on /a parks it in failed with its message. The 401 on /b stops the flush, so /c
        // is never sent and only /b's attempts rise to 1.
        answer = { if (it == "/a") throw ApiException(409, "x", "거절") else throw ApiException(401, "u", "login") }
        assertEquals(0, flush())
        assertEquals(listOf("/a", "/b"), sent)
        assertEquals("거절", q.failed().single().message)
        assertEquals(listOf("/b" to 1, "/c" to 0), q.items().map { it.path to it.attempts })
        // An IOException leaves the attempt count alone: /b stays at 1.
        answer = { throw IOException("down") }
        flush()
        assertEquals(1, q.items()[0].attempts)
        answer = { null }
        assertEquals(2, flush())
        // Within 400..599 only these five codes are refusals. I/O errors and 5xx are retried
        // later, and a 404 is not.
        assertEquals(listOf(400, 403, 404, 409, 422), (400..599).filter(OfflineQueue::isRefusal))
        assertEquals(listOf(true, true, false), listOf(IOException(), ApiException(500, "", ""), ApiException(404, "", "")).map(OfflineQueue::retryLater))
    }

    @Test fun aLongFailingRecordIsGivenUpOnlyOnA5xxWhenTheServerAnswers() {
        // This record has four attempts and has been failing for eleven minutes. A 429 and then an
        // unhealthy 503 each only raise attempts, to 6. A 503 while healthy gives it up into
        // failed.
        q.add(item("/a").copy(attempts = 4, firstFailAt = System.currentTimeMillis() - 11 * 60_000L))
        answer = { throw ApiException(429, "slow", "") }
        flush()
        answer = { throw ApiException(503, "busy", "바빠요") }
        healthy = false
        flush()
        assertEquals(6, q.items().single().attempts)
        healthy = true
        flush()
        assertEquals("바빠요", q.failed().single().message)
        // Nine attempts without an old firstFailAt are not enough: one more 503 only raises the
        // count to 10.
        q.add(item("/b").copy(attempts = 9))
        flush()
        assertEquals(10, q.items().single().attempts)
    }

    @Test fun tripRefsResolveToTheCreatedIdAndFailWithoutIt() {
        q.add(item("/api/trips", "clientId" to "c1"))
        q.add(item("/api/trips/{trip:c1}/segment"))
        q.add(item("/api/trips/{trip:c9}/arrive"))
        q.add(item("/api/trips/{trip:c1}/arrive"))
        // The first flush sends the create, which returns id 42, and then the first segment, which
        // fails with IOException. The count is 1.
        answer = { if (it == "/api/trips") JSONObject().put("id", 42) else throw IOException() }
        assertEquals(1, flush())
        answer = { null }
        // The second flush resends the segment. The c9 ref has no created id, so it is failed
        // without being sent. The last arrive goes out, giving 2.
        assertEquals(2, flush())
        assertEquals(listOf("/api/trips", "/api/trips/42/segment", "/api/trips/42/segment", "/api/trips/42/arrive"), sent)
        assertEquals("작업 출발 기록이 먼저 들어가지 않았어요.", q.failed().single().message)
    }

    @Test fun aQueueBelongsToWhoStartedItAndRetryStartsFailuresAfresh() {
        // The owner is set by the first add while me is 7, and a later add by person 8 does not
        // change it.
        q.add(item("/a").copy(attempts = 3, firstFailAt = 5L))
        me = 8
        q.add(item("/b"))
        assertEquals(7L, store.queueOwner)
        assertFalse(q.dropIfOtherOwner(7))
        answer = { throw ApiException(400, "bad", "안 돼요") }
        flush()
        // Both records were refused by the 400. Retrying moves them back with attempts,
        // firstFailAt and message reset, and makes the current person (8) the owner.
        q.retryFailed()
        assertEquals(8L, store.queueOwner)
        assertEquals(listOf(Triple("/a", 0, 0L), Triple("/b", 0, 0L)), q.items().map { Triple(it.path, it.attempts, it.firstFailAt) })
        assertTrue(q.items().all { it.message == "" } && q.failed().isEmpty())
        assertTrue(q.dropIfOtherOwner(7))
        assertEquals(0, q.size)
    }
}
