/*
 * Signs in with the login ID and password as currently entered, unchanged.
 */
package kr.dratenor.b2b.ui

import androidx.compose.runtime.MutableState

// 아이디·비밀번호 로그인.
suspend fun signInWithIdFromLoginScreen(vm: AppVm, loginId: MutableState<String>, password: MutableState<String>) {
    vm.signInWithId(loginId.value, password.value)
}
