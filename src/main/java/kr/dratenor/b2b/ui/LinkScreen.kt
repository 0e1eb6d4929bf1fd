package kr.dratenor.b2b.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kr.dratenor.b2b.data.str
import kr.dratenor.b2b.i18n.t

/** 가입은 했지만 아직 업체가 없을 때 — 초대코드로 업체와 연결한다. */
@Composable
fun LinkScreen(vm: AppVm) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Header(t("업체 연결"), t("제설 현장 소집·출퇴근·운행 기록")) { LangToggle() }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card {
                Text(
                    t("{0}님, 가입됐어요. 일할 업체와 연결하면 시작할 수 있어요.", vm.account?.str("name").orEmpty()),
                    fontSize = 20.sp, fontWeight = FontWeight.Bold,
                )
                Sub(t("업체 관리자가 나를 등록하면 초대코드가 나와요. 새 업체 등록은 DRATENOR B2B 웹(dratenor.co.kr)에서 해 주세요."))
            }
            Card {
                Text(t("업체 관리자에게 받은 초대코드 6자리를 넣어 주세요."), fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(t("6자리")) },
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 24.sp),
                )
                if (error.value.isNotBlank()) Text(error.value, color = C.bad, fontWeight = FontWeight.SemiBold)
                BigButton(t("연결하기"), {
                    error.value = ""
                    working.value = true
                    // linkCodeFromLinkScreen fills error on failure and clears working either way.
                    scope.launch { linkCodeFromLinkScreen(vm, code, error, working) }
                }, enabled = code.value.isNotBlank() && !working.value)
            }
            LineButton(t("로그아웃"), { vm.logout() }, Modifier.fillMaxWidth(), enabled = !vm.busy)
        }
    }
}
