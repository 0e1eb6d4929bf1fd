package kr.dratenor.b2b.ui

import androidx.compose.runtime.MutableState

// 초대 코드 로그인(플래그 전달) — privacy/location 동의 값과 함께 로그인합니다.
suspend fun signInWithCodeFlags(vm: AppVm, code: MutableState<String>, privacy: MutableState<Boolean>, location: MutableState<Boolean>) {
    // The result is discarded, and any exception reaches the caller.
    vm.signInWithCode(code.value, privacy.value, location.value)
}
