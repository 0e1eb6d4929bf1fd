package kr.dratenor.b2b.data

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * OFFLINE-FIRST. An offline write is stored here and sent later, on the same
 * path and with the same body as a live one.
 *
 * It is DURABLE: anything not yet accepted stays in [QueueStore]. A write is
 * only removed AFTER the server has accepted it; a crash mid-send therefore can
 * only duplicate, never lose.
 *
 * An item the server REFUSES stops for good and moves to [failed], to be shown
 * and fixed rather than silently dropped.
 *
 * Takes [send] and [serverHealthy] as functions rather than an [Api], so the
 * queue can be driven by a stand-in.
 */
class OfflineQueue(
    private val store: QueueStore,
    /** One write to the server. The caller supplies it, so the queue can be
     *  driven by a stand-in. */
    private val send: suspend (method: String, path: String, body: JSONObject) -> Any?,
    /** Can the server be reached at all? Asked only when giving up on a record,
     *  to tell a record the server rejected apart from one it never answered. */
    private val serverHealthy: suspend () -> Boolean,
    /** The signed-in user, recorded as the owner of a queue that starts from empty. */
    private val currentOwner: () -> Long,
) {

    /**
     * One pending write. [body] is the exact JSONObject sent to the server,
     * so a trip queued offline is identical to one sent live. [attempts] and
     * [firstFailAt] record how often and since when this particular write has
     * been failing.
     */
    data class Item(
        val method: String,
        val path: String,
        val body: JSONObject,
        val label: String,
        val attempts: Int = 0,
        val firstFailAt: Long = 0,
        val id: String = UUID.randomUUID().toString(),
        val message: String = "",
    )

    /**
     * Guards every read-modify-write of the store. It is only ever held briefly and never across a
     * suspending call.
     */
    private val lock = Any()
    /**
     * A Mutex rather than synchronized, because it is held across the suspending send calls.
     */
    private val flushing = Mutex()

    private fun parse(json: String): List<Item> = JSONArray(json).objects().map { o ->
        Item(
            method = o.str("method"), path = o.str("path"),
            body = o.optJSONObject("body") ?: JSONObject(),
            label = o.str("label"), attempts = o.optInt("attempts"),
            firstFailAt = o.optLong("firstFailAt"), id = o.str("id")
                .ifBlank { UUID.randomUUID().toString() },
            message = o.str("message"),
        )
    }

    private fun encode(items: List<Item>): String = JSONArray().apply {
        items.forEach { i ->
            put(jsonOf(
                "id" to i.id, "method" to i.method, "path" to i.path, "body" to i.body,
                "label" to i.label, "attempts" to i.attempts, "firstFailAt" to i.firstFailAt,
                "message" to i.message,
            ))
        }
    }.toString()

    /**
     * An item stored without an id gets a fresh random one on every parse. Writing the mended
     * queue back keeps those ids stable, so the filters by id in flushInner match the item that
     * was read.
     */
    private fun load(): List<Item> = parse(store.queueJson).also { loaded ->
        // Stored items without an id get one here; the mended queue is written back.
        if (loaded.isNotEmpty() && JSONArray(store.queueJson).objects()
                .any { it.str("id").isBlank() }) store.queueJson = encode(loaded)
    }

    val size: Int get() = synchronized(lock) { load().size }
    fun items(): List<Item> = synchronized(lock) { load() }
    fun failed(): List<Item> = synchronized(lock) { parse(store.failedJson) }
    fun clearFailed() = synchronized(lock) { store.failedJson = "[]" }

    /** Queue a write to be sent later. */
    fun add(item: Item) = synchronized(lock) {
        val items = load()
        // A queue belongs to the user who was signed in when it started, so a
        // write queued for another user is never sent under this session.
        if (items.isEmpty()) store.queueOwner = currentOwner()
        store.queueJson = encode(items + item)
    }

    /**
     * Drop leftovers of another user, before anything touches the queue. A
     * driver's trip belongs to the driver who made it; on a shared phone,
     * replaying it under the next sign-in would put it on the wrong person's
     * record.
     *
     * [owner] is the signed-in user's id; a stored owner of -1 means no one.
     */
    fun dropIfOtherOwner(owner: Long): Boolean = synchronized(lock) {
        if (store.queueOwner == -1L || store.queueOwner == owner) return@synchronized false
        store.queueJson = "[]"; store.failedJson = "[]"; store.queueOwner = -1L
        true
    }

    /**
     * Flush queued writes in order. Re-entrancy is guarded by [flushing], so a
     * connectivity change can't run two flushes at once (which would
     * double-send). Returns the number sent.
     */
    suspend fun flush(): Int = flushing.withLock { flushInner() }

    private suspend fun flushInner(): Int {
        var sent = 0
        while (true) {
            // The head is re-read under lock on every pass, and the lock is dropped before send.
            // An add() made during a send lands behind it and is picked up in the same flush.
            val head = synchronized(lock) { load().firstOrNull() } ?: break
            // An item may hold a symbolic trip ref ({trip:clientId}) — a trip's
            // bags reference the trip before the server has given it an id.
            // Resolve it to the real id the server assigned, or move the item
            // to failed if that trip's create never went through.
            var path = head.path
            val ref = TRIP_REF.find(path)
            if (ref != null) {
                val key = ref.groupValues[1]
                val ids = synchronized(lock) { JSONObject(store.tripIdsJson) }
                if (!ids.has(key)) {
                    // Parent trip create missing — can't proceed.
                    synchronized(lock) {
                        store.failedJson = encode(
                            parse(store.failedJson) + head.copy(message = "작업 출발 기록이 먼저 들어가지 않았어요."),
                        )
                        store.queueJson = encode(load().filter { it.id != head.id })
                    }
                    continue
                }
                // With "abc" mapped to 42, a path holding "{trip:abc}" is sent with "42" in its
                // place. Only the first ref in the path is replaced.
                path = path.replace(ref.value, ids.getLong(key).toString())
            }
            try {
                val res = send(head.method, path, head.body)
                // A trip create just succeeded — record clientId → server id so
                // its bags still queued can reference it.
                if (head.path == "/api/trips" && res is JSONObject) {
                    // The clientId → server id entry is saved before the create leaves the queue.
                    // Bags queued behind it therefore find the id even if the flush stops right
                    // after.
                    synchronized(lock) {
                        val map = JSONObject(store.tripIdsJson)
                        map.put(head.body.str("clientId"), res.optLong("id"))
                        store.tripIdsJson = map.toString()
                    }
                }
                // The write leaves the queue only after send returns. A crash between the send and
                // this line leaves it at the head, so it goes out again: a duplicate, never a
                // loss.
                synchronized(lock) { store.queueJson = encode(load().filter { it.id != head.id }) }
                sent++
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // Only these statuses count as refusals. Any other status under 500, such as 401,
                // is retried without limit, because giving up also needs a 5xx.
                if (isRefusal(e.status)) {
                    // The server refused it. Stop retrying — park it in
                    // "failed" for you to fix.
                    synchronized(lock) {
                        store.failedJson = encode(parse(store.failedJson) + head.copy(message = e.message ?: ""))
                        store.queueJson = encode(load().filter { it.id != head.id })
                    }
                    continue
                }
                // Any other server error: apply the give-up rules below.
                val now = System.currentTimeMillis()
                // firstFailAt of 0 means the item has not yet failed. Once set, it keeps the time
                // of the first failure.
                val updated = head.copy(
                    attempts = head.attempts + 1,
                    firstFailAt = head.firstFailAt.takeIf { it != 0L } ?: now,
                )
                // A transient server/network error: keep it, retry later. But
                // don't retry a 5xx forever — give up to "failed" once it's
                // clearly not a blip (many attempts over a sustained window)
                // AND the server is in fact alive; the latter separates "it
                // rejected this write" from "it never answered".
                val failedTooLong = updated.attempts >= 5 &&
                    now - updated.firstFailAt >= 10 * 60_000L &&
                    e.status >= 500
                // healthy() is asked only when the limits are met. For example, a fifth 503 that
                // comes 10 or more minutes after the first failure.
                if (failedTooLong && healthy()) {
                    synchronized(lock) {
                        store.failedJson = encode(parse(store.failedJson) + updated.copy(message = e.message ?: ""))
                        store.queueJson = encode(load().filter { it.id != head.id })
                    }
                    continue
                } else {
                    // The item keeps its place at the head with the new counters. The break below
                    // stops the whole flush, so no later write overtakes it.
                    synchronized(lock) { store.queueJson = encode(load().map { if (it.id == head.id) updated else it }) }
                }
                break
            } catch (e: Exception) {
                // Anything else (no signal, say) — keep it pending, retry later.
                break
            }
        }
        // Items moved to failed are not counted.
        return sent
    }

    /** [serverHealthy], with any failure to ask counted as not healthy. */
    private suspend fun healthy(): Boolean = try {
        serverHealthy()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // If the health check itself fails, the item stays queued rather than failed.
        false
    }

    /** Move every "failed" item back into the queue for another try, with its
     *  attempts, first failure time and message reset. */
    fun retryFailed() = synchronized(lock) {
        val f = parse(store.failedJson)
        store.failedJson = "[]"
        val items = load()
        // A queue starting from empty belongs to the current user.
        if (items.isEmpty() && f.isNotEmpty()) store.queueOwner = currentOwner()
        store.queueJson = encode(items + f.map { it.copy(attempts = 0, firstFailAt = 0L, message = "") })
    }

    companion object {
        /**
         * The server's verdict, as told by status code. A verdict ends the
         * record's life; anything else is a failure the record can still
         * recover from.
         */
        fun isRefusal(status: Int) = status == 400 || status == 403 || status == 404 ||
            status == 409 || status == 422

        /**
         * The other half of the rule: the errors that mean the ATTEMPT failed,
         * not the WRITE — being offline, or any server error that is not a
         * refusal.
         */
        fun retryLater(e: Throwable) = Api.isOffline(e) || (e is ApiException && !isRefusal(e.status))

        /** A queued write references its trip by symbolic clientId until that
         *  trip's POST comes back with the server id. */
        private val TRIP_REF = Regex("""\{trip:([^}]+)\}""")
    }
}
