/*
 * A single Android view model holds the signed-in user, account, work, review and chat state as
 * Compose state. At construction it restores the user and account from Prefs, starts two
 * collectors on the live streams, and calls start() when a user was restored. Sign-in results
 * reach me either directly or through takeSession, and then start() claims the offline queue and
 * GPS buffer for this user, starts the live service, reloads /api/me and refreshes. Actions take
 * three routes: act for requests that only work online, offlineAct for requests that may be queued
 * with the tap time, and hand-written flows for arrival, review submission and chat. Refreshes
 * share one refreshJob, so a newer refresh cancels the older one, and logoutLocal resets most
 * state to signed-out values.
 */
package kr.dratenor.b2b.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.dratenor.b2b.DratenorApp
import kr.dratenor.b2b.data.Api
import kr.dratenor.b2b.data.ApiException
import kr.dratenor.b2b.data.OfflineQueue
import kr.dratenor.b2b.data.Prefs
import kr.dratenor.b2b.data.Time
import kr.dratenor.b2b.data.jsonOf
import kr.dratenor.b2b.data.objects
import kr.dratenor.b2b.data.str
import kr.dratenor.b2b.i18n.t
import kr.dratenor.b2b.live.GpsBuffer
import kr.dratenor.b2b.live.Live
import kr.dratenor.b2b.live.LiveService
import kr.dratenor.b2b.live.PushService
import org.json.JSONArray
import org.json.JSONObject

/** 앱 상태 한 곳. 데이터를 불러와 화면에 건네주고, 사용자 동작을 api로 실행한다. */
class AppVm(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the application class to be DratenorApp; prefs, api and queue are taken
     * from it rather than built here.
     */
    private val dratenor = app as DratenorApp
    val prefs: Prefs = dratenor.prefs
    internal val api: Api = dratenor.api
    internal val queue: OfflineQueue = dratenor.queue

    /**
     * A blank saved string means no signed-in user, so me starts as null.
     */
    var me: JSONObject? by mutableStateOf(prefs.meJson.takeIf { it.isNotBlank() }?.let { JSONObject(it) }); private set
    /**
     * A saved account is restored only when a token is also saved; without a token, account starts
     * as null.
     */
    var account: JSONObject? by mutableStateOf(
        prefs.accountJson.takeIf { it.isNotBlank() && prefs.token.isNotBlank() }?.let { JSONObject(it) }); private set
    var tab by mutableStateOf(Tab.HOME)
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false); internal set
    var connected by mutableStateOf(false); internal set
    /**
     * This is a plain copy of queue.size, so it is set again after every step here that changes
     * the queue.
     */
    var pending by mutableIntStateOf(queue.size); internal set
    /**
     * Label and message pairs of failed queued taps, built by failedList.
     */
    var failedTaps by mutableStateOf(failedList()); private set
    var callout: JSONObject? by mutableStateOf(null); internal set
    var attendance: List<JSONObject> by mutableStateOf(emptyList()); internal set
    var openTrip: JSONObject? by mutableStateOf(null); internal set
    var trips: List<JSONObject> by mutableStateOf(emptyList()); internal set
    /**
     * Trip shown while its departure or segment sits in the queue; its clientId is used to build
     * {trip:clientId} paths for later steps.
     */
    var localTrip: JSONObject? by mutableStateOf(null); internal set
    var order: JSONObject? by mutableStateOf(null); internal set
    var locating by mutableStateOf(false); private set
    var board: JSONObject? by mutableStateOf(null); internal set
    var draft: JSONObject? by mutableStateOf(null); private set
    var rooms: List<JSONObject> by mutableStateOf(emptyList()); private set
    /**
     * -1 means no chat room is open; the chat functions return early on a negative id.
     */
    var roomId by mutableStateOf(-1L); private set
    /**
     * A snapshot state list, so replacing an entry in applyRead redraws that message.
     */
    val messages = mutableStateListOf<JSONObject>()
    var unread by mutableIntStateOf(0); private set
    var noticePopup: JSONObject? by mutableStateOf(null)

    /** 진행 중인 갱신 작업 */
    private var refreshJob: Job? = null
    /**
     * Last review body sent, kept so overwriteReview can resend it with the overwrite fields
     * added.
     */
    private var pendingSubmit: JSONObject? = null
    /** 켜져 있으면 앱이 돌아올 때 /api/me도 다시 읽는다 */
    internal var meStale = false

    /** 서버가 겹침으로 막은 제출의 응답 */
    var overlap: JSONObject? by mutableStateOf(null); private set
    /**
     * Per person id, the highest message id known to be read by them in the open room; cleared
     * whenever the room changes or the messages are reloaded.
     */
    private val readPos = mutableMapOf<Long, Long>()
    /**
     * This user's own read position; -1 means unknown, which lets markRead send on its first call
     * and makes applyRead fall back to a reload.
     */
    private var myReadPos = -1L

    /**
     * Both collectors run in viewModelScope and stop when the view model is cleared; start() runs
     * only when a user was restored from Prefs.
     */
    init {
        viewModelScope.launch { Live.connected.collect(ConnectedCollector(this@AppVm)) }
        viewModelScope.launch { Live.events.collect(EventCollector(this@AppVm)) }
        if (me != null) start()
    }

    /**
     * True only when the flag is present and true.
     */
    val isForeman: Boolean get() = me?.optBoolean("isForeman") == true
    /**
     * Uses the first entry of me.sites; -1 when me, its sites list or the first entry is missing.
     */
    val siteId: Long get() = me?.optJSONArray("sites")?.optJSONObject(0)?.optLong("id") ?: -1L
    val vehicle: JSONObject? get() = me?.optJSONObject("vehicle")
    val role: String get() = me?.str("role") ?: ""

    /** 앱이 화면에 돌아올 때 — 서비스를 다시 띄우고 새로 불러온다 */
    fun onResume() {
        // With no user there is nothing to restart or refresh.
        if (me == null) return
        LiveService.start(getApplication())
        // meStale is handed to this refresh and then cleared, so /api/me is reread at most once
        // per flag set.
        refreshAll(meStale)
        meStale = false
        // mark = true, so returning to an open room also reports it as read.
        if (roomId > 0L) viewModelScope.launch { reloadMessages(true) }
    }

    fun start() {
        val m = me ?: return
        // Live.myId is set first because the queue and GPS buffer ownership checks below compare
        // against it.
        Live.myId = m.optLong("id")
        // 다른 사람이 남긴 대기 기록은 버린다
        if (queue.dropIfOtherOwner(Live.myId)) {
            pending = 0; failedTaps = emptyList()
        }
        // The previous owner is read before it is overwritten; -1 means no owner was recorded, so
        // a first launch leaves the buffer alone.
        val gpsOwner = prefs.gpsOwner
        prefs.gpsOwner = Live.myId
        // GPS 버퍼 주인이 바뀌었으면 남은 트랙을 비운다
        if (gpsOwner != -1L && gpsOwner != Live.myId) {
            viewModelScope.launch {
                try { GpsBuffer.clear(getApplication()) } catch (e: Exception) {}
            }
        }
        LiveService.start(getApplication())
        // Push token sync errors are swallowed so startup continues.
        try { PushService.syncToken(getApplication()) } catch (e: Exception) {}
        viewModelScope.launch {
            // A 401 on /api/me signs out and skips the refresh; other failures keep the cached me
            // and still call refreshAll. CancellationException is rethrown so the coroutine stops
            // when the scope is cancelled.
            try { api.obj("GET", "/api/me")?.let { me = it; prefs.meJson = it.toString() } }
            catch (e: ApiException) {
                if (e.status == 401) { logoutLocal(); message = t("다시 로그인해 주세요."); return@launch }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            refreshAll()
        }
    }

    /** 접속 코드로 로그인한다. 동의가 먼저 필요하면 그 응답을 돌려준다 */
    suspend fun signInWithCode(code: String, privacy: Boolean, location: Boolean): JSONObject? {
        val r = api.obj("POST", "/api/auth/code", jsonOf(
            "code" to code, "client" to "app",
            "consents" to jsonOf("privacy" to privacy, "location" to location),
        ))!!
        // When the response has needConsent it is returned untouched and nothing is stored, so the
        // caller can collect consents and call again; null means the sign-in finished.
        if (r.optBoolean("needConsent")) return r
        // Token and me are stored before start(), which reads me.
        prefs.token = r.str("token")
        me = r.getJSONObject("me").also { prefs.meJson = it.toString() }
        start()
        return null
    }

    /** 로그인 응답을 세션으로 받아들인다 — me가 있으면 로그인까지 끝난 것, 없으면 계정만 받아 둔다 */
    private fun takeSession(r: JSONObject) {
        // A blank token in the response leaves the stored token unchanged.
        if (r.str("token").isNotBlank()) prefs.token = r.str("token")
        val m = r.optJSONObject("me")
        val a = r.optJSONObject("account")
        // The saved account is always overwritten, with a blank string when the response has none.
        prefs.accountJson = a?.toString() ?: ""
        if (m != null) {
            prefs.meJson = m.toString()
            // With me present the account is cleared because the session is complete; without it
            // only account changes and me stays as it was.
            account = null; me = m; start()
        } else account = a
    }

    suspend fun signInWithId(loginId: String, password: String) {
        val r = api.obj("POST", "/api/account/login", jsonOf(
            "loginId" to loginId, "password" to password, "client" to "app"))!!
        takeSession(r)
    }

    suspend fun signUp(kind: String, name: String, gender: String, phone: String,
                       loginId: String, password: String, privacy: Boolean, location: Boolean) {
        val r = api.obj("POST", "/api/account/signup", jsonOf(
            "kind" to kind, "name" to name, "gender" to gender, "phone" to phone,
            "loginId" to loginId, "password" to password, "client" to "app",
            "consents" to jsonOf("privacy" to privacy, "location" to location)))!!
        takeSession(r)
    }

    suspend fun linkCode(code: String) {
        val r = api.obj("POST", "/api/account/link", jsonOf("code" to code))!!
        takeSession(r)
    }

    fun logout() {
        // busy stays true for the whole sequence, until the local session is cleared.
        busy = true
        viewModelScope.launch {
            // 끊기기 전에 밀린 기록부터 보낸다
            try { if (queue.size > 0) queue.flush() } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            // 남은 위치 기록도 보낸다
            try { GpsBuffer.flush(getApplication()) } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            try { api.obj("POST", "/api/auth/logout", jsonOf("pushToken" to prefs.pushToken)) }
            catch (e: CancellationException) { throw e } catch (e: Exception) {}
            logoutLocal()
            busy = false
        }
    }

    internal fun logoutLocal() {
        // The refresh is cancelled first so a load in progress cannot write data back after the
        // fields below are cleared.
        refreshJob?.cancel()
        dratenor.clearSession()
        LiveService.stop(getApplication())
        account = null; me = null; board = null
        callout = null; openTrip = null; localTrip = null; order = null; draft = null; overlap = null
        attendance = emptyList(); trips = emptyList(); rooms = emptyList()
        messages.clear(); roomId = -1L; unread = 0; pending = 0; failedTaps = emptyList()
        readPos.clear(); myReadPos = -1; tab = Tab.HOME
    }

    /** 실시간 신호로 잠시 뒤 갱신한다 — 앱이 보일 때만 */
    internal fun refreshSoon() {
        // Only runs with a user and the app visible.
        if (me == null || !Live.appVisible) return
        // Cancelling and delaying 300 ms merges bursts: three signals 100 ms apart cancel the
        // first two jobs, and one load runs 300 ms after the last signal.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch { delay(300); load() }
    }

    internal suspend fun reloadMe() {
        try {
            val fresh = api.obj("GET", "/api/me") ?: return
            // The string comparison avoids replacing me, and redrawing, when the server copy is
            // unchanged; a null response leaves state as it is.
            if (fresh.toString() != prefs.meJson) { me = fresh; prefs.meJson = fresh.toString() }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }

    fun refreshAll(withMe: Boolean = false) {
        if (me == null) return
        // Shares refreshJob with refreshSoon, so whichever starts last is the one that runs.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch { reloadAndLoad(withMe) }
    }

    fun refreshRooms() {
        if (me == null) return
        viewModelScope.launch {
            try { loadRooms() } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        }
    }

    /** 요청 하나를 따로 돌려 실패도 결과로 받는다 */
    internal fun <T> CoroutineScope.get(block: suspend () -> T): Deferred<Result<T>> =
        async { catchingBlock { block() } }

    internal suspend fun load() {
        // Non-cancellation errors are swallowed, so refresh callers never see a failure.
        try { flushAndLoad() } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }

    /** 밀린 기록을 먼저 보내고 화면 데이터를 다시 읽는다. 하나라도 401이면 세션을 정리한다 */
    private suspend fun flushAndLoad() {
        pending = queue.size
        if (pending > 0) {
            // The send runs under NonCancellable so cancelling refreshJob cannot stop it partway;
            // pending is read again afterwards.
            val sent = withContext(NonCancellable) { flushSent() }
            pending = queue.size
            if (sent > 0) localTrip = null
        }
        failedTaps = failedList()
        val results = loadAll()
        // A 401 on any one of the loads is enough to sign out.
        if (results.any { (it.exceptionOrNull() as? ApiException)?.status == 401 }) logoutLocal()
    }

    private fun failedList() = queue.failed().map { it.label to it.message }
    fun clearFailed() { queue.clearFailed(); failedTaps = emptyList() }
    /**
     * Failed records go back into the queue; the refresh then flushes them, and pending is re-read
     * first so the count shows at once.
     */
    fun retryFailed() { queue.retryFailed(); failedTaps = emptyList(); pending = queue.size; refreshAll() }
    /**
     * Kind of the newest attendance entry, or an empty string when there is none.
     */
    val lastAttendance get() = attendance.lastOrNull()?.str("kind") ?: ""

    /** GPS 기록을 마지막 출퇴근 상태에 맞춘다 */
    internal fun syncGps() {
        // GPS should be on only after an "in"; setGps is called only when that differs from the
        // stored gpsOn flag.
        val on = lastAttendance == "in"
        if (on != prefs.gpsOn) LiveService.setGps(getApplication(), on)
    }

    fun respond(answer: String) = act(t("응답을 보냈어요.")) {
        // With no callout no request is made; the callout notification is cancelled only after the
        // POST returns.
        callout?.let { api.obj("POST", "/api/callouts/${it.optLong("id")}/respond", jsonOf("answer" to answer))
            LiveService.cancelCallout(getApplication()) }
    }

    // -- 출퇴근 ---------------------------------------------------

    /** 여기서 출퇴근 — 현재 위치를 함께 보낸다 */
    fun attendHere(kind: String) {
        // Blocks a second tap while a location is being fetched or an action is running.
        if (locating || busy) return
        locating = true
        viewModelScope.launch {
            // 위치를 못 잡으면 위치 없이 보낸다
            val loc = try { tapLocation(getApplication()) }
                      catch (e: CancellationException) { throw e }
                      catch (e: Exception) { null }
            // locating is cleared before attend, which sets busy through offlineAct.
            locating = false
            attend(kind, loc?.latitude, loc?.longitude, loc?.accuracy)
        }
    }

    private fun attend(kind: String, lat: Double?, lng: Double?, accuracy: Float?) {
        // The time and a fresh clientId are fixed here at tap time, so a queued record keeps the
        // moment of the tap.
        val body = jsonOf(
            "siteId" to siteId, "kind" to kind,
            "lat" to lat, "lng" to lng, "accuracy" to accuracy?.toDouble(),
            "clientId" to Api.newClientId(), "at" to Time.nowIso(),
        )
        // GPS is switched on before sending an "in", but for an "out" it is switched off only in
        // after.
        if (kind == "in") LiveService.setGps(getApplication(), true)
        val label = if (kind == "in") "출근" else "퇴근"
        val ok = if (kind == "in") t("출근했어요. 퇴근할 때까지 위치를 남겨요.") else t("퇴근했어요. 수고하셨어요.")
        offlineAct("/api/attendance", body, label, ok,
            after = { if (kind == "out") LiveService.setGps(getApplication(), false) },
            onQueued = { attendance = attendance + jsonOf("kind" to kind, "at" to Time.nowIso(), "local" to true) })
    }

    // -- 운행 -----------------------------------------------------

    /** 작업 출발 — 통신이 안 되면 대기열에 넣고 화면에는 임시 운행을 띄운다 */
    fun depart() {
        // The same clientId goes into the body and into localTrip, so queued segment and arrive
        // requests can name this trip by {trip:clientId}.
        val clientId = Api.newClientId()
        val body = jsonOf("siteId" to siteId, "clientId" to clientId, "at" to Time.nowIso())
        offlineAct("/api/trips", body, "작업 출발", t("작업 출발을 기록했어요."),
            after = { order = null },
            onQueued = {
                localTrip = jsonOf("clientId" to clientId, "departAt" to Time.nowIso(),
                    "state" to "work", "local" to true)
            })
    }

    fun segment(kind: String) {
        // Prefers the server trip id, then the local clientId form; with neither trip nothing is
        // sent.
        val path = openTrip?.let { "/api/trips/${it.optLong("id")}/segment" }
            ?: localTrip?.let { "/api/trips/{trip:${it.str("clientId")}}/segment" } ?: return
        val body = jsonOf("kind" to kind, "at" to Time.nowIso())
        val label = if (kind == "standby") "대기" else "작업"
        val ok = if (kind == "standby") t("대기 중으로 바꿨어요.") else t("작업 중으로 바꿨어요.")
        offlineAct(path, body, label, ok, onQueued = {
            val t = localTrip ?: openTrip
            localTrip = t?.let { JSONObject(it.toString()).put("state", kind) }
        })
    }

    /** 도착과 작업 완료는 한 번에 기록한다 */
    fun arrive() {
        // Written out by hand instead of through offlineAct because the success message depends on
        // logLines in the response.
        val path = openTrip?.let { "/api/trips/${it.optLong("id")}/arrive" }
            ?: localTrip?.let { "/api/trips/{trip:${it.str("clientId")}}/arrive" } ?: return
        busy = true
        viewModelScope.launch {
            try {
                val r = api.obj("POST", path, jsonOf("at" to Time.nowIso()))
                // A missing response or logLines counts as 0 and gives the plain completion
                // message.
                val logged = r?.optInt("logLines") ?: 0
                message = if (logged > 0) t("작업 완료. 운행일지에 바로 올라갔어요.")
                          else t("작업 완료를 기록했어요.")
                localTrip = null; refreshAll()
            } catch (e: Exception) {
                if (path.contains("{trip:") || OfflineQueue.retryLater(e)) {   // 로컬 id나 통신 실패 — 큐에 넣는다
                    queue.add(OfflineQueue.Item("POST", path, jsonOf("at" to Time.nowIso()), "작업 완료"))
                    pending = queue.size
                    localTrip = null; openTrip = null
                    message = t("통신이 안 돼서 작업 완료를 저장해 뒀어요. 연결되면 보내요.")
                } else message = e.message
            } finally {
                busy = false
            }
        }
    }

    /** 바로 보내고, 통신이 안 되면 대기열에 넣는다. 시간은 누른 순간으로 박힌다 */
    private fun offlineAct(path: String, body: JSONObject, label: String, ok: String,
                           after: () -> Unit = {}, onQueued: () -> Unit) {
        // busy is set here, before the coroutine starts, so a second tap sees it at once.
        busy = true
        viewModelScope.launch { runOfflineAct(path, body, ok, after, label, onQueued) }
    }

    /** 온라인에서만 성립하는 요청을 실행하고, 성공하면 ok 문구를 띄운다 */
    private fun act(ok: String?, block: suspend () -> Unit) {
        busy = true
        viewModelScope.launch { ActionRunner(this@AppVm, block, ok).run() }
    }

    // -- 반장 -----------------------------------------------------

    fun sendCallout(target: String, group: String, time: String, place: String, memo: String,
                    done: () -> Unit) {
        act(null) {
            // done() is reached only when the POST returns, so a failed send leaves the caller's
            // form open; a missing recipients list reports 0.
            val r = api.obj("POST", "/api/callouts", jsonOf(
                "siteId" to siteId, "target" to target, "targetValue" to group,
                "assembleAt" to Time.nextAt(time), "place" to place, "memo" to memo))
            message = t("{0}명에게 소집을 보냈어요.", r?.optJSONArray("recipients")?.length() ?: 0)
            done()
        }
    }

    fun proxyAnswer(personId: Long, answer: String) {
        act(t("전화 결과를 기록했어요.")) {
            // With no callout on the board, the block returns without a request.
            val id = board?.optJSONObject("callout")?.optLong("id") ?: return@act
            api.obj("POST", "/api/callouts/$id/proxy", jsonOf("personId" to personId, "answer" to answer))
        }
    }

    fun realert() {
        act(null) {
            val id = board?.optJSONObject("callout")?.optLong("id") ?: return@act
            val r = api.obj("POST", "/api/callouts/$id/realert")
            message = t("{0}명에게 다시 알렸어요.", r?.optInt("realerted") ?: 0)
        }
    }

    fun closeCallout() {
        act(t("소집을 끝냈어요.")) {
            val id = board?.optJSONObject("callout")?.optLong("id") ?: return@act
            api.obj("POST", "/api/callouts/$id/close")
        }
    }

    fun proxyDepart(vehicleId: Long) {
        act(t("대리 출발을 기록했어요. 기사 앱에도 반영돼요.")) {
            api.obj("POST", "/api/trips", jsonOf(
                "siteId" to siteId, "vehicleId" to vehicleId,
                "clientId" to Api.newClientId(), "at" to Time.nowIso()))
        }
    }

    fun sendOrder(vehicleId: Long) {
        act(null) {
            val r = api.obj("POST", "/api/vehicles/$vehicleId/order")
            // A missing fleetNo fills the message with an empty string.
            message = t("{0}호차에 출발 지시를 보냈어요.", r?.optInt("fleetNo") ?: "")
        }
    }

    fun cancelOrder(orderId: Long) {
        act(t("출발 지시를 취소했어요.")) {
            api.obj("POST", "/api/orders/$orderId/cancel")
        }
    }

    // -- 운행일지 검토 ---------------------------------------------

    fun openReview() {
        act(null) {
            // The draft for the first site of me; review screens show it while it is non-null.
            draft = api.obj("GET", "/api/sites/$siteId/log-draft")
        }
    }

    fun closeReview() { draft = null }

    fun submitReview(tripIds: JSONArray, lines: JSONArray, reason: String) {
        // Each submit replaces the kept body, so an overwrite always resends the latest one.
        pendingSubmit = jsonOf("tripIds" to tripIds, "lines" to lines, "reason" to reason)
        sendReview(pendingSubmit!!)
    }

    /** 서버가 막은 겹침 — 반려하거나, 소명을 달아 덮어쓴다 */
    fun overwriteReview(why: String) {
        val p = pendingSubmit ?: return
        overlap = null
        // A copy is sent so pendingSubmit keeps no overwrite fields; overlap is cleared before
        // resending.
        sendReview(JSONObject(p.toString()).put("overwrite", true).put("overwriteReason", why))
    }
    fun cancelOverwrite() { overlap = null }

    private fun sendReview(body: JSONObject) {
        busy = true
        viewModelScope.launch {
            try {
                val r = api.obj("POST", "/api/sites/$siteId/log-draft/submit", body)
                // With trips 3 and replaced 0 only the first part is shown; replaced 2 appends the
                // overwrite part with 2.
                message = t("운행일지에 반영했어요 · 운행 {0}회", r?.optInt("trips") ?: 0) +
                    (r?.optInt("replaced")?.takeIf { it > 0 }?.let { " · " + t("덮어씀 {0}", it) } ?: "")
                // Only a successful submit clears draft and pendingSubmit.
                draft = null; pendingSubmit = null; refreshAll()
            } catch (e: ApiException) {
                // An overlap error keeps its body in overlap so the screen can offer overwrite or
                // cancel; draft and pendingSubmit stay for the retry.
                if (e.code == "overlap") overlap = e.body else message = e.message
            } catch (e: Exception) {
                message = if (Api.isOffline(e)) t("서버에 연결할 수 없어요. 잠시 뒤 다시 해 주세요.") else e.message
            } finally {
                busy = false
            }
        }
    }

    fun proxyArrive(tripId: Long) {
        act(null) {
            val r = api.obj("POST", "/api/trips/$tripId/arrive", jsonOf("at" to Time.nowIso()))
            message = if ((r?.optInt("logLines") ?: 0) > 0) t("도착을 기록했어요. 운행일지에 올라갔어요.")
                      else t("도착을 기록했어요.")
        }
    }

    fun proxyAttend(personId: Long, kind: String) {
        act(if (kind == "in") t("대리 출근을 기록했어요.") else t("대리 퇴근을 기록했어요.")) {
            api.obj("POST", "/api/attendance", jsonOf(
                "siteId" to siteId, "personId" to personId, "kind" to kind,
                "clientId" to Api.newClientId()))
        }
    }

    // -- 대화 -----------------------------------------------------

    internal fun takeRooms(list: List<JSONObject>) {
        rooms = list
        // Sum of per-room unread counts: rooms with 2, 0 and 5 give 7.
        unread = list.sumOf { it.optInt("unread") }
    }

    private suspend fun loadRooms() {
        takeRooms(api.arr("/api/chat/rooms").objects())
    }

    private val openRoomIsGroup: Boolean
        get() = rooms.firstOrNull { it.optLong("id") == roomId }?.str("kind") == "group"

    fun openRoom(id: Long) {
        // Live.openRoomId and the local read state are reset before loading, so nothing from the
        // previous room remains.
        roomId = id
        Live.openRoomId = id
        messages.clear()
        readPos.clear()
        myReadPos = -1
        viewModelScope.launch { reloadMessages(true) }
    }

    fun closeRoom() {
        roomId = -1L
        Live.openRoomId = -1L
        readPos.clear()
        myReadPos = -1
        refreshRooms()
    }

    private suspend fun reloadMessages(mark: Boolean) {
        // The id is captured so a reply that arrives after the user switched rooms is thrown away
        // instead of filling the new room.
        val id = roomId
        if (id < 0L) return
        try {
            val list = api.arr("/api/chat/rooms/$id/messages").objects()
            if (id != roomId) return
            messages.clear()
            messages.addAll(list)
            // readPos is cleared because the counts now come fresh from the server.
            readPos.clear()
            if (mark) markRead()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }

    /** 그룹방에서 그 사람이 새로 읽은 메시지의 안 읽음 수를 하나씩 줄인다. 바로 적용할 수 없으면 false */
    private fun applyRead(personId: Long, upTo: Long, prev: Long?): Boolean {
        // Only group rooms with a known earlier position are adjusted; example: prev 10, upTo 13,
        // and messages 11, 12, 13 from others with count 2 each become 1, each stored as a new
        // copy.
        if (prev != null && prev >= 0L && openRoomIsGroup) {
            for (i in 0 until messages.size) {
                val m = messages[i]
                val id = m.optLong("id")
                val n = m.optInt("unreadCount")
                if (id > prev && id <= upTo && n > 0 && m.optLong("senderId") != personId) {
                    messages[i] = JSONObject(m.toString()).put("unreadCount", n - 1)
                }
            }
            return true
        }
        return false
    }

    internal suspend fun onOthersRead(personId: Long, upTo: Long) {
        val prev = readPos[personId]
        if (applyRead(personId, upTo, prev)) {
            // maxOf keeps the position from going back: prev 15 and upTo 12 keeps 15, and
            // applyRead changed nothing since no id lies in that range.
            readPos[personId] = maxOf(upTo, prev ?: upTo)
            return
        }
        // The first read event after a reload has no earlier position, so the messages are
        // reloaded and upTo becomes the starting point.
        reloadMessages(false)
        readPos[personId] = upTo
    }

    private suspend fun markRead() {
        val id = roomId
        // Reads are reported only while the app is visible and a room is open, and only when there
        // is a message newer than myReadPos.
        if (!Live.appVisible || id < 0L) return
        val myId = me?.optLong("id") ?: return
        var lastId = messages.lastOrNull()?.optLong("id") ?: return
        if (lastId <= myReadPos) return
        try {
            val r = api.obj("POST", "/api/chat/rooms/$id/read", jsonOf("lastId" to lastId))
            if (id != roomId) return
            // The server's lastReadId wins when present, otherwise the sent id is kept.
            if (r != null) lastId = r.optLong("lastReadId", lastId)
            if (!applyRead(myId, lastId, myReadPos)) reloadMessages(false)
            myReadPos = maxOf(myReadPos, lastId)
            // Reloading rooms updates the per-room unread totals.
            loadRooms()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {}
    }

    internal fun onChatMessage(m: JSONObject) {
        if (m.optLong("roomId") == roomId) {
            // Deduplicated by id because send() also adds the message it posted, and the live
            // event can arrive too.
            if (messages.none { it.optLong("id") == m.optLong("id") }) messages.add(m)
            if (Live.appVisible) viewModelScope.launch { markRead() }
        } else if (Live.appVisible) {
            // Messages for other rooms only refresh the room list, and only while visible.
            refreshRooms()
        }
    }

    fun send(body: String, notice: Boolean) {
        val text = body.trim()
        // Blank text or no open room sends nothing.
        if (text.isEmpty() || roomId < 0L) return
        viewModelScope.launch {
            try {
                val m = api.obj("POST", "/api/chat/rooms/$roomId/messages", jsonOf(
                    "body" to text, "kind" to if (notice) "notice" else "text",
                    "clientId" to Api.newClientId()))
                if (m != null && messages.none { it.optLong("id") == m.optLong("id") }) messages.add(m)
                val sentId = m?.optLong("id") ?: 0L
                // 내가 보낸 글은 읽은 것으로 치고 앞선 메시지들의 안 읽음 수를 맞춘다
                if (myReadPos >= 0L && sentId > myReadPos) {
                    applyRead(me?.optLong("id") ?: -1L, sentId, myReadPos)
                    myReadPos = sentId
                }
                if (notice) message = t("공지를 보냈어요. 작업자 앱에 큰 알림이 떠요.")
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Offline errors get a fixed message; other errors show the server text.
                message = if (Api.isOffline(e)) t("통신이 안 돼서 보내지 못했어요.") else e.message
            }
        }
    }
}
