/*
 * Submits the entered link code through the view model and turns failures into an error message.
 */
package kr.dratenor.b2b.ui

import androidx.compose.runtime.MutableState
import kr.dratenor.b2b.data.ApiException
import kr.dratenor.b2b.i18n.t

// 연결 코드를 등록합니다.
suspend fun linkCodeFromLinkScreen(
    vm: AppVm,
    code: MutableState<String>,
    error: MutableState<String>,
    working: MutableState<Boolean>
) {
    try {
        vm.linkCode(code.value)
    } catch (e: ApiException) {
        // The server's message is shown as-is, or an empty string when it has none.
        error.value = e.message ?: ""
    } catch (e: Exception) {
        error.value = t("서버에 연결할 수 없어요.")
    }
    // Reset after both success and caught failures, so work ends either way.
    working.value = false
}
