/*
 * Runs one suspending action for AppVm: on success it shows the optional message and refreshes all
 * data, and any failure becomes the message.
 */
package kr.dratenor.b2b.ui

import kr.dratenor.b2b.data.Api
import kr.dratenor.b2b.i18n.t

/** 액션 실행 — 성공하면 안내 후 새로고침, 실패하면 메시지, 끝나면 busy 해제. */
internal class ActionRunner(
    private val vm: AppVm,
    private val block: suspend () -> Unit,
    private val ok: String?,
) {
    suspend fun run() {
        try {
            block()
            ok?.let { vm.message = it }
            vm.refreshAll()
        } catch (e: Exception) {
            vm.message =
                if (Api.isOffline(e)) t("서버에 연결할 수 없어요. 잠시 뒤 다시 해 주세요.") else e.message
        } finally {
            // Runs after success and failure alike, so busy is always cleared.
            vm.busy = false
        }
    }
}
