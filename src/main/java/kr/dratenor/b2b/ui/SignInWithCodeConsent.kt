package kr.dratenor.b2b.ui

import androidx.compose.runtime.MutableState

// 초대 코드 로그인 1단계 — 결과가 있으면 동의 다이얼로그에 보여줄 이름(consentFor)과 회사명(company)을 채웁니다.
suspend fun signInWithCodeConsent(
    vm: AppVm,
    code: MutableState<String>,
    consentFor: MutableState<String>,
    company: MutableState<String>
) {
    // Both consent flags go as false; on null, consentFor and company keep their previous values.
    val need = vm.signInWithCode(code.value, false, false)
    if (need != null) {
        consentFor.value = need.optString("name")
        company.value = need.optString("company")
    }
}
