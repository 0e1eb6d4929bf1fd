/*
 * Probes the typed address for a healthy server, then updates login state: saving and showing the
 * address on success, or setting a localized error.
 */
package kr.dratenor.b2b.ui

import androidx.compose.runtime.MutableState
import kr.dratenor.b2b.data.ServerFinder
import kr.dratenor.b2b.i18n.t

// 입력한 주소의 서버가 응답하는지 확인하고 로그인 화면 상태를 갱신합니다.
suspend fun findServerFromLoginScreen(
    s: String,
    vm: AppVm,
    finding: MutableState<Boolean>,
    found: MutableState<Boolean>,
    server: MutableState<String>,
    showServer: MutableState<Boolean>,
    error: MutableState<String>
) {
    val ok = ServerFinder.healthy(s)
    // Cleared before branching so the search ends in both outcomes.
    finding.value = false
    found.value = ok
    if (ok) {
        // 찾은 서버 주소 저장
        vm.prefs.server = s
        server.value = s
        showServer.value = false
        error.value = ""
    } else {
        error.value = t("그 주소({0})에서 DRATENOR 서버가 답하지 않아요.", s)
    }
}
