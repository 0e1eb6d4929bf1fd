package kr.dratenor.b2b.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kr.dratenor.b2b.BuildConfig
import kr.dratenor.b2b.data.ApiException
import kr.dratenor.b2b.data.ServerFinder
import kr.dratenor.b2b.data.normalizeServer
import kr.dratenor.b2b.i18n.t

/**
 * 회원가입 입력 검사. 요청 전에 부르고, 처음 걸리는 규칙의 문구(한국어 원문, 화면에서 t()로 옮김)를
 * 돌려준다. 다 맞으면 null.
 */
internal fun signUpProblem(
    name: String, gender: String, phone: String,
    loginId: String, password: String, password2: String,
): String? = when {
    name.isBlank() -> "이름을 넣어 주세요."
    gender.isBlank() -> "성별을 골라 주세요."
    phone.isBlank() -> "전화번호를 넣어 주세요."
    !Regex("^[a-z0-9]{4,20}$").matches(loginId) -> "아이디는 영어 소문자, 숫자로 4~20자여야 해요."
    password.length < 6 -> "비밀번호는 6자 이상이어야 해요."
    password != password2 -> "비밀번호 두 칸이 서로 달라요."
    else -> null
}

/** 요청 실패를 화면 문구로: 서버가 준 메시지, 아니면 연결 실패 */
private fun loginFailure(e: Exception): String =
    if (e is ApiException) e.message ?: "" else t("서버에 연결할 수 없어요.")

/** 서버 찾기 → 초대코드(기본) / 아이디 로그인 / 회원가입 */
@Composable
fun LoginScreen(vm: AppVm) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // -- 서버 찾기 ------------------------------------------------
    val finding = remember { mutableStateOf(true) }
    val found = remember { mutableStateOf(false) }
    val server = remember { mutableStateOf(vm.prefs.server) }
    val showServer = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    // 자동 찾기와 직접 넣은 주소 확인은 같은 효과 안에서 돈다. 새 시도(attempt+1)가 앞선 시도를
    // 취소하므로, 늦게 끝난 자동 찾기가 직접 연결한 결과를 덮어쓰지 않는다.
    var attempt by remember { mutableIntStateOf(0) }
    var typed by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(attempt) {
        finding.value = true
        val s = typed
        if (s != null) {
            findServerFromLoginScreen(s, vm, finding, found, server, showServer, error)
            return@LaunchedEffect
        }
        error.value = ""
        val hit = ServerFinder.find(ctx, vm.prefs.server)
        finding.value = false
        found.value = hit != null
        if (hit != null) {
            vm.prefs.server = hit
            server.value = hit
        }
    }

    // -- 로그인 양식 ----------------------------------------------
    var mode by remember { mutableStateOf("code") }   // code | id | signup
    val working = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf("") }

    val code = remember { mutableStateOf("") }
    val consentFor = remember { mutableStateOf("") }
    val company = remember { mutableStateOf("") }
    var askConsent by remember { mutableStateOf(false) }
    val codePrivacy = remember { mutableStateOf(false) }
    val codeLocation = remember { mutableStateOf(false) }

    val loginId = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    val kind = remember { mutableStateOf("worker") }
    val name = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val newId = remember { mutableStateOf("") }
    val newPw = remember { mutableStateOf("") }
    val newPw2 = remember { mutableStateOf("") }
    val privacy = remember { mutableStateOf(false) }
    val location = remember { mutableStateOf(false) }

    /** 요청 하나를 돌리며 working과 formError를 관리한다 */
    fun launchForm(block: suspend () -> Unit) {
        formError.value = ""
        working.value = true
        scope.launch {
            try { block() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { formError.value = loginFailure(e) }
            finally { working.value = false }
        }
    }
    fun switchTo(m: String) { mode = m; formError.value = "" }

    Column(Modifier.fillMaxSize()) {
        Header("DRATENOR", t("제설 현장 소집·출퇴근·운행 기록")) { LangToggle() }

        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card {
                when {
                    finding.value -> Text(t("서버 찾는 중…"), color = C.muted, fontWeight = FontWeight.SemiBold)
                    found.value -> {
                        Text(t("● 서버 연결됨"), color = C.ok, fontWeight = FontWeight.Bold)
                        Text(server.value, color = C.muted, fontSize = 14.sp)
                    }
                    else -> {
                        Text(t("서버를 못 찾았어요"), color = C.bad, fontWeight = FontWeight.Bold)
                        Sub(t("서버 컴퓨터와 같은 와이파이에 연결돼 있는지 확인해 주세요."))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LineButton(t("다시 찾기"), { typed = null; attempt++ }, Modifier.weight(1f), enabled = !finding.value)
                    LineButton(t("주소 직접 넣기"), { showServer.value = !showServer.value }, Modifier.weight(1f))
                }
                if (showServer.value) {
                    LoginField(address, t("서버 주소"), placeholder = t("예: 192.168.0.10:8080"), keyboard = KeyboardType.Uri)
                    LineButton(t("이 주소로 연결"), {
                        val s = normalizeServer(address.value)
                        val host = s.substringAfter("://").substringBefore('/').substringBefore(':')
                        if (host == "localhost") {
                            error.value = t("localhost는 이 폰 자신을 가리켜요. 서버 컴퓨터의 주소를 넣어 주세요.")
                        } else {
                            error.value = ""
                            finding.value = true
                            typed = s
                            attempt++
                        }
                    }, Modifier.fillMaxWidth(), enabled = address.value.isNotBlank())
                }
                if (error.value.isNotBlank()) LoginError(error.value)
            }

            when (mode) {
                "code" -> {
                    Card {
                        CardTitle(t("초대코드"))
                        LoginField(code, null, placeholder = t("6자리"), big = true)
                        Sub(t("관리자에게 받은 초대코드만 넣으면 돼요. 카카오톡이나 문자로 받아요."))
                        if (formError.value.isNotBlank()) LoginError(formError.value)
                        BigButton(t("초대코드로 시작하기"), {
                            launchForm {
                                consentFor.value = ""
                                signInWithCodeConsent(vm, code, consentFor, company)
                                // Still signed out: the server asked for consent first.
                                if (vm.me == null) {
                                    codePrivacy.value = false
                                    codeLocation.value = false
                                    askConsent = true
                                }
                            }
                        }, enabled = code.value.isNotBlank() && !working.value)
                    }
                    LoginLink(t("이미 아이디가 있어요")) { switchTo("id") }
                    LoginLink(t("회원가입")) { switchTo("signup") }
                }
                "id" -> {
                    Card {
                        CardTitle(t("로그인"))
                        LoginField(loginId, t("아이디"))
                        LoginField(password, t("비밀번호"), password = true)
                        if (formError.value.isNotBlank()) LoginError(formError.value)
                        BigButton(t("아이디로 로그인"), {
                            launchForm { signInWithIdFromLoginScreen(vm, loginId, password) }
                        }, enabled = loginId.value.isNotBlank() && password.value.isNotBlank() && !working.value)
                    }
                    LoginLink(t("초대코드로 시작하기")) { switchTo("code") }
                    LoginLink(t("회원가입")) { switchTo("signup") }
                }
                else -> {
                    Card {
                        CardTitle(t("회원가입"))
                        Sub(t("처음 한 번만 하면 돼요"))
                        Text(t("회원 종류"), fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            LoginChoice(t("작업자\n반장·기사·용역원"), kind.value == "worker", Modifier.weight(1f)) { kind.value = "worker" }
                            LoginChoice(t("용역업체 관리자\n업체 대표·사무실"), kind.value == "admin", Modifier.weight(1f)) { kind.value = "admin" }
                        }
                        LoginField(name, t("이름"))
                        Text(t("성별"), fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            LoginChoice(t("남자"), gender.value == "male", Modifier.weight(1f)) { gender.value = "male" }
                            LoginChoice(t("여자"), gender.value == "female", Modifier.weight(1f)) { gender.value = "female" }
                        }
                        LoginField(phone, t("전화번호"), keyboard = KeyboardType.Phone)
                        LoginField(newId, t("아이디"), hint = t("영어 소문자·숫자 4~20자"))
                        LoginField(newPw, t("비밀번호"), hint = t("6자 이상"), password = true)
                        LoginField(newPw2, t("비밀번호 한 번 더"), password = true)
                        ConsentCheck(privacy, t("[필수] 개인정보 수집·이용 동의"),
                            t("이름, 전화번호, 성별, 출퇴근 기록, 채팅 내용을 업무와 서비스 개선에 써요."))
                        ConsentCheck(location, t("[필수] 위치정보 수집·이용 동의"),
                            t("출근부터 퇴근까지 위치를 남겨요. 퇴근하면 멈춰요."))
                        if (formError.value.isNotBlank()) LoginError(formError.value)
                        BigButton(if (working.value) t("가입 중…") else t("가입하기"), {
                            val problem = signUpProblem(name.value, gender.value, phone.value,
                                newId.value, newPw.value, newPw2.value)
                            if (problem != null) formError.value = t(problem)
                            else launchForm { signUpFromLoginScreen(vm, kind, name, gender, phone, newId, newPw, privacy, location) }
                        }, enabled = privacy.value && location.value && !working.value)
                    }
                    LoginLink(t("로그인")) { switchTo("id") }
                    LoginLink(t("초대코드로 시작하기")) { switchTo("code") }
                }
            }

            Text(
                t("v{0} · 안드로이드 전용", BuildConfig.VERSION_NAME),
                color = C.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    if (askConsent) {
        AlertDialog(
            onDismissRequest = { askConsent = false },
            title = { Text(t("{0}님, 반가워요", consentFor.value), fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (company.value.isNotBlank()) Text(company.value, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(t("처음 한 번만 동의하면 돼요."), color = C.sub)
                    ConsentCheck(codePrivacy, t("[필수] 개인정보 수집·이용 동의"),
                        t("이름, 전화번호, 출퇴근 기록, 채팅 내용을 업체 업무에 써요."))
                    ConsentCheck(codeLocation, t("[필수] 위치정보 수집·이용 동의"),
                        t("출근부터 퇴근까지 위치를 남겨요. 퇴근하면 멈춰요."))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        askConsent = false
                        launchForm { signInWithCodeFlags(vm, code, codePrivacy, codeLocation) }
                    },
                    enabled = codePrivacy.value && codeLocation.value && !working.value,
                ) { Text(t("동의하고 시작하기")) }
            },
            dismissButton = { TextButton(onClick = { askConsent = false }) { Text(t("코드 다시 넣기")) } },
        )
    }
}

@Composable
private fun LoginField(
    state: MutableState<String>, label: String?,
    placeholder: String? = null, hint: String? = null,
    password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text, big: Boolean = false,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = if (label != null) { { Text(label) } } else null,
        placeholder = if (placeholder != null) { { Text(placeholder) } } else null,
        supportingText = if (hint != null) { { Text(hint) } } else null,
        singleLine = true,
        textStyle = TextStyle(fontSize = if (big) 24.sp else 18.sp),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
    )
}

@Composable
private fun LoginChoice(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.heightIn(min = 56.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) C.soft else C.weak,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) C.brand else C.line),
    ) {
        Text(
            text, modifier = Modifier.padding(12.dp), textAlign = TextAlign.Center,
            color = if (selected) C.brandDark else C.ink2,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun ConsentCheck(state: MutableState<Boolean>, title: String, detail: String) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = state.value, role = Role.Checkbox) { state.value = it },
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(checked = state.value, onCheckedChange = null, modifier = Modifier.padding(end = 10.dp, top = 2.dp))
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(detail, color = C.muted, fontSize = 14.sp)
        }
    }
}

@Composable
private fun LoginError(text: String) {
    Text(text, color = C.bad, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun LoginLink(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text, color = C.sub, fontSize = 16.sp) }
}
