package kr.dratenor.b2b.ui

// Sends queued offline entries; a failed flush counts as nothing sent.
internal suspend fun AppVm.flushSent(): Int =
    try {
        queue.flush()
    } catch (e: Exception) {
        // Entries sent before an exception still count as zero here.
        0
    }
