package kr.dratenor.b2b.ui

import java.io.IOException

import kr.dratenor.b2b.data.OfflineQueue
import kr.dratenor.b2b.i18n.t

import org.json.JSONObject

// POST 요청을 보내고, 나중에 다시 보낼 오류면 오프라인 큐에 보관한다.
internal suspend fun AppVm.runOfflineAct(
    path: String, body: JSONObject, ok: String, after: () -> Unit, label: String,
    onQueued: () -> Unit
) {
    try {
        // 경로에 아직 큐에 있는 trip 자리표시가 남아 있으면 통신 오류처럼 던진다.
        if (path.contains("{trip:")) {
            throw IOException("trip still queued")
        }
        api.obj("POST", path, body)
        message = ok; after(); refreshAll()
    } catch (e: Exception) {
        // Only errors that OfflineQueue.retryLater accepts are queued. Any other error shows its
        // message and reloads, and the request is dropped.
        if (OfflineQueue.retryLater(e)) {
            queue.add(OfflineQueue.Item("POST", path, body, label))
            // after() runs on both the sent and the queued path, so the caller resets the same way
            // either way.
            pending = queue.size; onQueued(); after()
            message = t("통신이 안 돼서 {0} 기록을 저장해 뒀어요. 연결되면 보내요.", t(label))
        } else {
            message = e.message; refreshAll()
        }
    } finally { busy = false }
}
