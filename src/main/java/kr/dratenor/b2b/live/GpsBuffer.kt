package kr.dratenor.b2b.live

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kr.dratenor.b2b.DratenorApp
import kr.dratenor.b2b.data.ApiException
import kr.dratenor.b2b.data.jsonOf
import org.json.JSONArray
import org.json.JSONObject

/** GPS points buffered locally and batch-POSTed to /api/gps.
 *
 *  flush() renames the live queue to a sending file and reads that — concurrent writes
 *  from add() land on a fresh live file. Points left unsent are put back ahead of the
 *  newer points in the (bounded) live file. The flush mutex serializes flush/clear. */
object GpsBuffer {
    private const val MAX_LINES = 20000   // cap on buffered lines
    private const val BATCH = 500
    private val lock = Any()              // guards the live jsonl
    private val flushing = Mutex()        // serializes flush / clear

    private fun file(ctx: Context) = File(ctx.filesDir, "gps.jsonl")
    private fun sendingFile(ctx: Context) = File(ctx.filesDir, "gps.sending")

    fun add(ctx: Context, p: JSONObject) = synchronized(lock) {
        val f = file(ctx)
        f.appendText(p.toString() + "\n")
        // Amortized prune — rewrite to newest MAX_LINES only when the file grew past ~4 MB.
        if (f.length() > 4_000_000) {
            val lines = f.readLines()
            // A file over 4 MB with no more than MAX_LINES lines is left as is.
            if (lines.size > MAX_LINES) f.writeText(lines.takeLast(MAX_LINES).joinToString("\n", postfix = "\n"))
        }
    }

    /** Discard buffered points, including any in-flight sending file. */
    suspend fun clear(ctx: Context) = flushing.withLock { withContext(Dispatchers.IO) {
        synchronized(lock) { file(ctx).delete(); sendingFile(ctx).delete() }
    } }

    /** POST all buffered points; returns how many the server accepted. */
    suspend fun flush(ctx: Context): Int = flushing.withLock { withContext(Dispatchers.IO) {
        val api = DratenorApp.instance.api
        val sending = sendingFile(ctx)
        synchronized(lock) {
            val live = file(ctx)
            if (live.exists()) {
                // A sending file here was left by an earlier flush that never reached its finally
                // block; appending keeps those older points ahead of the newer ones.
                if (sending.exists()) { sending.appendText(live.readText()); live.delete() }
                else live.renameTo(sending)
            }
        }
        if (!sending.exists()) return@withContext 0
        val lines = sending.readLines().filter { it.isNotBlank() }
        var done = 0; var sent = 0
        try {
            while (done < lines.size) {
                val batch = lines.subList(done, minOf(done + BATCH, lines.size))
                val arr = JSONArray()
                // unparsable lines are skipped
                for (ln in batch) try { arr.put(JSONObject(ln)) } catch (e: Exception) {}
                try {
                    val r = api.obj("POST", "/api/gps", jsonOf("points" to arr))
                    // A null response counts as zero accepted, but the batch is still treated as
                    // sent.
                    sent += r?.optInt("accepted") ?: 0
                } catch (e: CancellationException) {
                    throw e // respect structured concurrency
                } catch (e: ApiException) {
                    // These batches still advance done, so they are discarded rather than retried.
                    if (e.status == 400 || e.status == 413 || e.status == 422) { /* drop the batch */ }
                    else break // other status — stop, the rest goes back to the live file
                } catch (e: Exception) {
                    break
                }
                // Reached only after success or a dropped status. A break or cancellation skips
                // it, so the failed batch stays in rest and is put back.
                done += batch.size
            }
        } finally {
            // Unsent points (from done on) are put back ahead of newer points in the live file (bounded).
            synchronized(lock) {
                val rest = lines.subList(done, lines.size)
                if (rest.isNotEmpty()) {
                    val live = file(ctx)
                    val newer = if (live.exists()) live.readLines().filter { it.isNotBlank() } else emptyList()
                    // write to a temp file, then rename it over the live file
                    val tmp = File(ctx.filesDir, "gps.tmp")
                    // Oldest lines go first when over the cap: 15000 unsent plus 8000 newer gives
                    // 23000, and the first 3000 unsent lines are lost.
                    tmp.writeText((rest + newer).takeLast(MAX_LINES).joinToString("\n", postfix = "\n"))
                    // If the rename fails, the content is copied over instead.
                    if (!tmp.renameTo(live)) { live.writeText(tmp.readText()); tmp.delete() }
                }
                sending.delete()
            }
        }
        sent
    } }
}
