/*
 * Renders the worker's home screen: clock-in and clock-out, the current trip, emergency callouts,
 * records that failed to send, and today's events. It also provides the helpers that check
 * location permission and fetch a location. The screen reads its state from AppVm and sends each
 * tap back to an AppVm method. It tracks whether phone location is on through two sources, a
 * resume observer and a location-mode broadcast receiver, both held in one remembered state. When
 * a clock-in or clock-out tap finds no location permission, the screen saves the requested kind,
 * asks for permission, and finishes the attendance call in the permission result callback.
 */
package kr.dratenor.b2b.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kr.dratenor.b2b.data.Time
import kr.dratenor.b2b.data.str
import kr.dratenor.b2b.i18n.t
import kr.dratenor.b2b.i18n.tc
import kr.dratenor.b2b.i18n.tx
import kr.dratenor.b2b.live.LiveService

/**
 * Headline, buttons and hints are all chosen from AppVm fields on each recomposition, so this
 * function keeps no state of its own beyond pendingKind and locationOn.
 */
@Composable
fun WorkerHome(vm: AppVm) {
    val ctx = LocalContext.current
    // 권한을 얻은 뒤 어떤 동작을 이어갈지 기억 (출근/퇴근)
    val pendingKind = remember { mutableStateOf<String?>(null) }
    // The callback reads and clears pendingKind before acting. A single permission request
    // therefore leads to at most one attendHere call, and a stray result with no saved kind does
    // nothing.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        val kind = pendingKind.value
        pendingKind.value = null
        if (kind != null) vm.attendHere(kind)
    }
    // 휴대폰 위치가 켜져 있는지 — 앱 복귀·위치 토글 변화에 맞춰 갱신한다.
    val locationOn = remember { mutableStateOf(LiveService.locationEnabled(ctx)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the observer and receiver are registered again only when the
    // owner changes. The value returned from the block is the disposal handler that is given both
    // of them.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) {
                // Reads the location setting again on every resume, which catches a toggle made in
                // system settings while the app was in the background.
                locationOn.value = LiveService.locationEnabled(ctx)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // 앱이 떠 있는 동안의 위치 토글은 ON_RESUME만으론 놓친다.
        val r = LocationStateReceiver(ctx, locationOn)
        // NOT_EXPORTED stops other apps from sending to this receiver, while the system's
        // location-mode broadcast still reaches it.
        ContextCompat.registerReceiver(ctx, r, IntentFilter(LocationManager.MODE_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        LocationTeardown(lifecycleOwner, observer, ctx, r)
    }

    val locating = vm.locating
    // The launcher, the state and the effect above are all set up before this early return.
    // Location tracking therefore stays registered even while the profile is not yet loaded.
    val me = vm.me ?: return
    val isDriver = vm.role == "driver"
    val vehicle = vm.vehicle
    // A server-side open trip takes precedence over a locally held one. When neither exists, trip
    // is null and the screen shows the attendance buttons.
    val trip = vm.openTrip ?: vm.localTrip
    val status = vm.lastAttendance

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Records still waiting to be sent appear only as a count, kept apart from the per-item
        // list of failures below.
        if (vm.pending > 0) {
            Card {
                Text(t("보내지 못한 기록 {0}건 · 연결되면 자동으로 보내요", vm.pending), color = C.warn, fontWeight = FontWeight.Bold)
            }
        }

        // 서버가 받지 못한 기록 — 보내기 대기 중인 기록과 따로, 항목별 사유와 함께 보여 준다.
        if (vm.failedTaps.isNotEmpty()) {
            Card {
                Text(t("서버가 받지 못한 기록 {0}건", vm.failedTaps.size), color = C.bad, fontWeight = FontWeight.Bold)
                // Each failure is a label and reason pair. When the reason is blank, only the
                // translated label is shown.
                vm.failedTaps.forEach { (label, reason) ->
                    Text(if (reason.isNotBlank()) "· ${t(label)}: ${tx(reason)}" else "· ${t(label)}", color = C.bad, fontSize = 17.sp)
                }
                Text(t("반장에게 전화로 알려 주세요. 반장이 대신 기록할 수 있어요."), color = C.sub, fontSize = 16.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LineButton(t("다시 보내기"), { vm.retryFailed() }, Modifier.weight(1f))
                    LineButton(t("알았어요 · 지우기"), { vm.clearFailed() }, Modifier.weight(1f))
                }
            }
        }

        // 비상 소집 — 아직 응답하지 않았으면 갑니다/못 갑니다 버튼을 보여 준다.
        vm.callout?.let { c ->
            val mine = c.optJSONObject("mine")
            // When the response object or its status is missing, the status is treated as "sent".
            // Any value other than "coming" or "not_coming" shows the two response buttons.
            val s = mine?.str("status") ?: "sent"
            Card {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        t("비상 소집"),
                        color = C.bad, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "${Time.hhmm(c.str("createdAt"))} · ${c.str("createdBy")}",
                        color = C.sub, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // 집결 장소·시각 중 있는 것만 이어 붙인다.
                val place = c.str("place").takeIf { it.isNotBlank() }?.let { t(it) }
                // Time.hhmm output is kept only when it is not blank. With no place and no time,
                // whereTime is empty and the assembly line is skipped.
                val assemble = Time.hhmm(c.str("assembleAt")).takeIf { it.isNotBlank() }
                val whereTime = listOfNotNull(place, assemble).joinToString(" · ")
                if (whereTime.isNotBlank()) Text(t("집결 · {0}", whereTime), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (c.str("memo").isNotBlank()) Text(c.str("memo"))
                when (s) {
                    "coming" -> Pill(t("갑니다로 전달했어요"), C.ok, C.okSoft)
                    "not_coming" -> Pill(t("못 갑니다로 전달했어요"))
                    else -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        BigButton(
                            t("갑니다"),
                            { vm.respond("coming") },
                            Modifier.weight(1f),
                            fill = C.okFill,
                            enabled = !vm.busy,
                        )
                        LineButton(
                            t("못 갑니다"),
                            { vm.respond("not_coming") },
                            Modifier.weight(1f).heightIn(min = 64.dp),
                            enabled = !vm.busy,
                        )
                    }
                }
            }
        }

        // 출근 상태인데 휴대폰 위치가 꺼져 있으면 위치 설정으로 안내한다.
        val onDuty = status == "in"
        if (onDuty && !locationOn.value) {
            Card {
                Text(t("휴대폰 위치가 꺼져 있어요"), color = C.bad, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text(t("지금은 위치가 기록되지 않아요. 위치를 켜 주세요."), color = C.sub, fontSize = 17.sp)
                BigButton(
                    t("위치 켜기"),
                    { try { ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) } catch (_: Exception) {} },
                    fill = C.badFill,
                )
            }
        }

        Card {
            // The checks run in order, so an active trip decides the headline before attendance
            // does. For example, a trip in state "standby" with status "in" shows "대기 중" in the
            // warn colour.
            val headline = when {
                trip != null -> if (trip.str("state") == "standby") t("대기 중") else t("작업 중")
                status == "in" -> t("출근했어요")
                status == "out" -> t("퇴근했어요")
                else -> t("출근 전")
            }
            Text(
                headline,
                fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                color = if (trip != null) C.warn else if (status == "in") C.brandDark else C.ink,
            )
            if (trip != null) {
                Text(
                    t("{0} 출발", Time.hhmm(trip.str("departAt"))) +
                        if (trip.optBoolean("local")) " · ${t("전송 대기")}" else "",
                    color = C.sub, fontWeight = FontWeight.SemiBold,
                )
            }
            if (isDriver) {
                Text(
                    vehicle?.let { t("{0}호차 {1}", it.optInt("fleet_no"), tx(it.str("kind"))) } ?: t("배정된 차량이 없어요. 반장에게 말해 주세요."),
                    color = if (vehicle != null) C.sub else C.warn,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (onDuty && locationOn.value) {
                Text(t("● 퇴근할 때까지 위치를 남기는 중"), color = C.ok, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }

            if (trip != null) {
                // 완료는 항상 고정된 버튼으로 두고, 대기/작업 전환 버튼만 상태에 따라 바꾼다.
                BigButton(t("작업 완료"), { vm.arrive() }, fill = C.badFill, height = 88, enabled = !vm.busy)
                // Only the toggle button depends on the state. A trip in "standby" offers a switch
                // to "work", and any other state offers a switch to "standby".
                if (trip.str("state") == "standby") {
                    LineButton(t("작업 중으로 바꾸기"), { vm.segment("work") }, Modifier.fillMaxWidth(), enabled = !vm.busy)
                } else {
                    LineButton(t("대기 중으로 바꾸기"), { vm.segment("standby") }, Modifier.fillMaxWidth(), enabled = !vm.busy)
                }
                Text(t("작업 완료를 누르면 반장님이 확인한 뒤 운행일지에 올려요."), color = C.muted, fontSize = 16.sp)
            } else if (status == "in") {
                // 차량이 배정된 기사는 반장의 출발 지시가 있어야 작업 출발을 누를 수 있다.
                if (isDriver && vehicle != null) {
                    val order = vm.order
                    if (order == null) {
                        Text(t("반장의 출발 지시를 기다리는 중이에요"), color = C.sub, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    } else {
                        Text(
                            t("출발 지시 · {0}", Time.hhmm(order.str("orderedAt"))) +
                                (if (order.str("by").isNotBlank()) " ${order.str("by")}" else "") +
                                (if (order.str("memo").isNotBlank()) " · ${order.str("memo")}" else ""),
                            color = C.brandDark, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    // The button is still shown while no order exists, but it stays disabled until
                    // vm.order is set and vm.busy is false.
                    BigButton(t("작업 출발"), { vm.depart() }, enabled = !vm.busy && order != null, height = 88)
                }
                // The same attend helper serves both clock-in and clock-out. While a location fix
                // is in progress, the label changes and the button is disabled, which blocks a
                // second tap.
                LineButton(
                    if (locating) t("위치 확인 중…") else t("퇴근"),
                    { attend(vm, ctx, permLauncher, pendingKind, "out") },
                    Modifier.fillMaxWidth(),
                    enabled = !vm.busy && !locating,
                )
            } else {
                BigButton(
                    if (locating) t("위치 확인 중…") else t("출근"),
                    { attend(vm, ctx, permLauncher, pendingKind, "in") },
                    enabled = !vm.busy && !locating,
                    height = 88,
                )
                if (status == "out") {
                    Text(t("오늘도 수고하셨어요."), color = C.sub)
                }
            }
        }

        // 오늘 한 일 — 근태와 오늘 출발한 작업을 시각순으로 모은다.
        val today = Time.todaySeoul()
        // Each Triple holds the raw time string, the event text, and an optional note shown as a
        // pill.
        val list: MutableList<Triple<String, String, String>> = ArrayList()
        for (a in vm.attendance) {
            val mark = if (a.str("kind") == "in") tc("event", "출근") else tc("event", "퇴근")
            list.add(Triple(a.str("at"), mark, if (a.optBoolean("proxy")) t("반장 대리 기록") else ""))
        }
        // Only trips whose departure day matches today's Seoul day key are included. A completed
        // trip adds two entries, one for departure and one for completion.
        for (tp in vm.trips.filter { Time.dayKey(it.str("departAt")) == today }) {
            list.add(Triple(tp.str("departAt"), t("작업 출발 · {0}", tx(tp.str("vehicleLabel"))), if (tp.optBoolean("proxy")) t("반장 대리 기록") else ""))
            if (tp.str("arriveAt").isNotBlank())
                list.add(Triple(tp.str("arriveAt"), t("작업 완료"), if (tp.optBoolean("logged")) t("운행일지에 올라감") else ""))
        }
        // Sorting compares the raw time strings as text. The order matches real time only when all
        // entries share one timestamp format, and blank times sort first.
        val events = list.sortedBy { it.first }

        Card {
            CardTitle(t("오늘 내 기록"))
            if (events.isEmpty()) Text(t("아직 기록이 없어요."), color = C.sub)
            for ((at, what, note) in events) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(Time.hhmm(at), color = C.brandDark, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(end = 14.dp))
                    Text(what, modifier = Modifier.weight(1f))
                    if (note.isNotBlank()) Pill(note)
                }
            }
        }

        // Uses the company name and the first site's name. When either is missing, the empty
        // string is used, leaving just " · ".
        Text(
            "${me.optJSONObject("company")?.str("name").orEmpty()} · ${me.optJSONArray("sites")?.optJSONObject(0)?.str("name").orEmpty()}",
            color = C.muted, fontSize = 15.sp, modifier = Modifier.padding(start = 4.dp),
        )
    }
}

/**
 * Either fine or coarse permission is enough for this to return true.
 */
fun hasLocation(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** 켜진 제공자들의 마지막 위치 중 가장 최근 것. 권한이 없거나 값이 없으면 null. */
fun lastLocation(ctx: Context): Location? {
    // Checking permission first avoids calling getLastKnownLocation without a grant.
    if (!hasLocation(ctx)) return null
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
    return try {
        // Only enabled providers are queried, and the fix with the largest timestamp wins. If
        // there are no providers or no cached fixes, maxByOrNull gives null.
        lm.getProviders(true)
            .mapNotNull { lm.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    } catch (_: Exception) { null }
}

/** 탭 시점의 단발 위치. 2분 안에 받은 값이 있으면 바로 쓰고, 없으면 GPS·네트워크 중 켜진
    제공자로 수신을 시도한다. 시간 안에 못 받으면 마지막 위치로 내려간다. */
suspend fun tapLocation(ctx: Context, timeoutMs: Long = 6_000L): Location? {
    if (!hasLocation(ctx)) return null
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
    // A cached fix is returned at once when it is under 120,000 ms (two minutes) old. For example,
    // a 90-second-old fix is used, while a 150-second-old one falls through to a live request.
    lastLocation(ctx)?.takeIf { System.currentTimeMillis() - it.time < 120_000L }?.let { return it }
    // GPS is tried before network. If checking a provider throws, that provider counts as
    // disabled, and when neither is enabled the function falls back to the cached fix.
    val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        ?: return lastLocation(ctx)

    // If no fix arrives within timeoutMs (6 seconds by default), withTimeoutOrNull cancels the
    // suspension and yields null.
    val fix = withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine<Location?> { cont ->
            val listener = FreshLocationListener(lm, cont)
            try {
                // A minimum time of 0 and a minimum distance of 0 ask for the first available
                // update, delivered on the main looper.
                lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            } catch (_: Exception) {
                // If registration fails, the coroutine resumes with null. The isActive check
                // avoids resuming a continuation that is already finished.
                if (cont.isActive) cont.resume(null)
            }
            // The cancellation handler is given the manager and the listener. It runs when the
            // timeout or a caller cancels the wait.
            cont.invokeOnCancellation(RemoveFreshUpdates(lm, listener))
        }
    }
    // After a timeout or failure, the result falls back to the newest cached fix, which may be
    // older than two minutes, or null.
    return fix ?: lastLocation(ctx)
}

private fun attend(
    vm: AppVm, ctx: Context,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    pendingKind: MutableState<String?>,
    kind: String,
) {
    // Ignored while a location lookup is running, which matches the disabled buttons and covers
    // taps that arrive before recomposition.
    if (vm.locating) return
    if (hasLocation(ctx)) vm.attendHere(kind)
    else {
        // The kind is saved before launching, so the permission callback knows whether to clock in
        // or clock out.
        pendingKind.value = kind
        permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}
