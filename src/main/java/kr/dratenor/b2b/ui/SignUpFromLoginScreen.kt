/*
 * Submits the sign-up form's current values, including the privacy and location consent flags, to
 * the view model.
 */
package kr.dratenor.b2b.ui

import androidx.compose.runtime.MutableState

// 회원가입 제출.
suspend fun signUpFromLoginScreen(
    vm: AppVm,
    kind: MutableState<String>,
    name: MutableState<String>,
    gender: MutableState<String>,
    phone: MutableState<String>,
    loginId: MutableState<String>,
    password: MutableState<String>,
    privacy: MutableState<Boolean>,
    location: MutableState<Boolean>
) {
    // Only name is trimmed; other fields pass through as typed.
    vm.signUp(
        kind.value,
        name.value.trim(),
        gender.value,
        phone.value,
        loginId.value,
        password.value,
        privacy.value,
        location.value
    )
}
