/*
 * Hosts the app's Compose UI. The activity installs a themed Root bound to an activity-scoped
 * AppVm, and around each resume and pause it toggles Live.appVisible, telling the view model when
 * it resumes. Root chooses the login, link or signed-in screen from vm.me and vm.account, and
 * shows vm.message as a snackbar. Signed keeps the user on a setup screen until every permission
 * is granted, rechecking on each resume, and then routes to an open chat room, a draft review or
 * the tabbed home. Composables read AppVm fields and write them back from click handlers, such as
 * tab, noticePopup and roomId.
 */
package kr.dratenor.b2b.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kr.dratenor.b2b.BuildConfig
import kr.dratenor.b2b.data.str
import kr.dratenor.b2b.i18n.t
import kr.dratenor.b2b.i18n.tx
import kr.dratenor.b2b.live.Live

/** 앱의 시작 화면. 보이는 동안 Live.appVisible을 켜 둔다. */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate ties the view model to this activity, so its state outlives
     * configuration changes such as rotation.
     */
    private val vm: AppVm by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { DratenorTheme { Root(vm) } }
    }

    override fun onResume() {
        super.onResume()
        // The flag is set before vm.onResume() runs, so it is already true during that call.
        Live.appVisible = true
        vm.onResume()
    }

    override fun onPause() {
        // Cleared before super.onPause(), mirroring the order in onResume.
        Live.appVisible = false
        super.onPause()
    }
}

@Composable
fun DratenorTheme(content: @Composable () -> Unit) {
    // Only a light scheme is built; every role color is taken from C, with white surfaces.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = C.brand, onPrimary = Color.White, secondary = C.brandDark,
            background = C.bg, onBackground = C.ink, surface = Color.White, onSurface = C.ink, error = C.bad,
        ),
        content = content,
    )
}

/** 로그인 상태에 따라 화면을 고르고, 스낵바와 공지 팝업을 띄운다. */
@Composable
fun Root(vm: AppVm) {
    val snack = remember { SnackbarHostState() }
    // The effect is keyed on vm.message, so each new non-null message restarts it. showSnackbar
    // suspends until the snackbar is dismissed or times out, and only then is message cleared. If
    // a different message arrives meanwhile, the old effect is cancelled before its clear, and the
    // new one takes over.
    LaunchedEffect(vm.message) {
        val m = vm.message ?: return@LaunchedEffect
        snack.showSnackbar(m)
        vm.message = null
    }

    Box(Modifier.fillMaxSize().background(C.bg).safeDrawingPadding()) {
        // Branch order matters: a loaded user (me) wins over a pending account, and an account
        // without a user goes to LinkScreen.
        when {
            vm.me != null -> Signed(vm)
            vm.account != null -> LinkScreen(vm)
            else -> LoginScreen(vm)
        }
        // The 88dp bottom padding lifts the snackbar above the navigation bar drawn by Signed.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp))
    }

    // 공지는 화면이 어디에 있든 무조건 뜬다
    vm.noticePopup?.let { n ->
        AlertDialog(
            onDismissRequest = { vm.noticePopup = null },
            title = { Text(t("공지 · {0}", n.str("sender")), fontWeight = FontWeight.Bold) },
            text = { Text(n.str("body"), fontSize = 20.sp) },
            confirmButton = {
                TextButton(onClick = {
                    vm.noticePopup = null
                    vm.tab = Tab.CHAT
                    vm.openRoom(n.optLong("roomId"))
                }) { Text(t("열기")) }
            },
            dismissButton = { TextButton(onClick = { vm.noticePopup = null }) { Text(t("나중에")) } },
        )
    }
}

/** 로그인 끝 — 설정이 끝나기 전엔 일도 채팅도 못 간다. */
@Composable
private fun Signed(vm: AppVm) {
    val ctx = LocalContext.current
    // Remembered so recomposition does not recheck. Permissions granted in system settings come
    // back through a resume, which the observer below catches.
    var allGranted by remember { mutableStateOf(Perms.missing(ctx).isEmpty()) }
    val owner = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner. onDispose removes the observer so it does not outlive this
    // composable.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) allGranted = Perms.missing(ctx).isEmpty()
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    if (!allGranted) {
        // SetupScreen can force an immediate recheck through onRefresh. The return skips every
        // screen below until all permissions are granted.
        SetupScreen(onRefresh = { allGranted = Perms.missing(ctx).isEmpty() })
        return
    }
    // Priority is an open room (roomId above zero), then a pending draft, then the tabs. A roomId
    // of zero or below means no room is open.
    if (vm.roomId > 0) { ChatRoom(vm); return }
    if (vm.draft != null) { ReviewScreen(vm); return }

    // Within this file, Signed is reached only from Root when vm.me is non-null, so the assertion
    // holds on that path.
    val me = vm.me!!
    Column(Modifier.fillMaxSize()) {
        // For a foreman, the subtitle shows the first site's name, or empty text when there is no
        // sites array. Otherwise it shows the role: drivers get a fixed label, and others get
        // their translated roleLabel or a default when it is blank. The vehicle is appended when
        // present. With fleet_no 3, the result is role · 3호차 kind, and without a vehicle
        // listOfNotNull leaves just the role.
        val sub = if (vm.isForeman) {
            t("현장 반장 · {0}", me.optJSONArray("sites")?.optJSONObject(0)?.str("name").orEmpty())
        } else {
            val role = if (vm.role == "driver") t("기사") else me.str("roleLabel").let { if (it.isBlank()) t("용역원") else tx(it) }
            val vehicle = vm.vehicle?.let { t("{0}호차 {1}", it.optInt("fleet_no"), tx(it.str("kind"))) }
            listOfNotNull(role, vehicle).joinToString(" · ")
        }
        Header(t("{0}님", me.str("name")), sub) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LiveDot(vm.connected)
                LangToggle()
            }
        }

        // weight(1f) gives the tab content all the height left between the header and the
        // navigation bar.
        Box(Modifier.weight(1f)) {
            when (vm.tab) {
                Tab.HOME -> if (vm.isForeman) ForemanHome(vm) else WorkerHome(vm)
                Tab.CHAT -> ChatList(vm)
                Tab.MORE -> More(vm)
            }
        }

        val navColors = NavigationBarItemDefaults.colors(
            selectedIconColor = C.brandDark,
            selectedTextColor = C.brandDark,
            indicatorColor = C.soft,
            unselectedIconColor = C.muted,
            unselectedTextColor = C.muted,
        )
        HorizontalDivider(color = C.line)
        NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
            NavigationBarItem(selected = vm.tab == Tab.HOME, onClick = { vm.tab = Tab.HOME },
                icon = { Icon(Icons.Filled.Home, null) }, label = { Text(t("홈")) }, colors = navColors)
            // Every tap on the chat tab also refreshes the room list. The badge is a plain dot
            // shown when unread is above zero, with no count.
            NavigationBarItem(selected = vm.tab == Tab.CHAT, onClick = { vm.tab = Tab.CHAT; vm.refreshRooms() },
                icon = { BadgedBox(badge = { if (vm.unread > 0) Badge() }) { Icon(Icons.Filled.Forum, null) } },
                label = { Text(t("채팅")) }, colors = navColors)
            NavigationBarItem(selected = vm.tab == Tab.MORE, onClick = { vm.tab = Tab.MORE },
                icon = { Icon(Icons.Filled.MoreHoriz, null) }, label = { Text(t("설정")) }, colors = navColors)
        }
    }
}

@Composable
private fun More(vm: AppVm) {
    // Local to this screen, so the logout confirmation closes whenever More leaves composition.
    var askOut by remember { mutableStateOf(false) }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Card {
            CardTitle(t("내 정보"))
            Text("${vm.me?.str("name")} · ${vm.me?.optJSONObject("company")?.str("name").orEmpty()}",
                fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            // Shows the server stored in prefs, next to the build's version name.
            Text(t("서버 {0}", vm.prefs.server), color = C.muted, fontSize = 15.sp)
            Text(t("앱 버전 {0}", BuildConfig.VERSION_NAME), color = C.muted, fontSize = 15.sp)
            LineButton(t("로그아웃"), { askOut = true }, Modifier.fillMaxWidth(), danger = C.bad)
        }
    }

    // The dialog text depends on prefs.gpsOn: while it is on, the dialog warns that logging out
    // stops location recording. Confirming closes the dialog before calling vm.logout().
    if (askOut) {
        AlertDialog(
            onDismissRequest = { askOut = false },
            confirmButton = { TextButton(onClick = { askOut = false; vm.logout() }) { Text(t("로그아웃")) } },
            dismissButton = { TextButton(onClick = { askOut = false }) { Text(t("취소")) } },
            title = { Text(t("로그아웃할까요?")) },
            text = {
                Text(
                    if (vm.prefs.gpsOn) t("지금 출근 중이에요. 로그아웃하면 위치 기록도 멈춰요. 퇴근을 먼저 눌러 주세요.")
                    else t("다시 쓰려면 아이디와 비밀번호로 로그인해요."),
                    fontSize = 18.sp,
                )
            },
        )
    }
}
