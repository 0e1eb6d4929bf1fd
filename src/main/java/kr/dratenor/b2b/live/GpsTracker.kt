package kr.dratenor.b2b.live

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import kr.dratenor.b2b.data.jsonOf
import kr.dratenor.b2b.ui.hasLocation

/**
 * 포그라운드 GPS 추적.
 *
 * 두 가지를 동적으로 조절한다.
 *  - 주기: 기본은 10초로 요청한다. anchor 반경 안에서 3분 넘게 머물면 60초로 늦추고,
 *    반경을 벗어나면 다시 10초로 돌아온다.
 *  - 반경: 10초 주기일 땐 25m, 느린 주기일 땐 30m. 두 fix 의 정확도 합(최대 100m)이
 *    더 크면 그 값을 쓴다.
 * 기록은 직전 기록에서 5m 미만이고 60초가 안 지났으면 건너뛴다.
 * network 프로바이더는 gps 가 조용할 때(30초, 느린 주기면 30초+요청주기)만 켜는 안전망이다.
 * 좌표는 GpsBuffer 로 넘긴다.
 */
class GpsTracker(private val ctx: Context) {

    private val lm = ctx.getSystemService(LocationManager::class.java)
    private val gpsListener = LocationListener { onFix(it) }
    private val netListener = LocationListener { onFix(it) }
    private var last: Location? = null   // 직전 기록 위치
    private var anchor: Location? = null // 페이싱 기준 위치(반경을 벗어날 때 갱신)
    private var anchorAt = 0L            // anchor 를 잡은 시각(정지 감지용)
    private var interval = FAST_MS
    private var lastGpsAt = 0L // 마지막 gps 도착 시각 — 이 이후로 안전망(network) 가동 판단
    private var networkOn = false

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    @Volatile private var running = false

    val isOn: Boolean get() = running
    /** 마지막으로 받아들인 fix 의 시각. */
    @Volatile var lastFixAt = 0L
        private set
    /** 추적을 시작한 시각. */
    @Volatile var startedAt = 0L
        private set

    /** 권한 + 위치설정이 켜져 있을 때만 시작. */
    fun start(): Boolean {
        if (running) return true
        if (lm == null || !hasLocation(ctx)) return false

        val ht = HandlerThread("dratenor-gps").also { it.start() }
        val h = Handler(ht.looper)
        thread = ht; handler = h
        val now = System.currentTimeMillis()
        last = null
        anchor = null
        interval = FAST_MS
        networkOn = false
        // Counting starts from now, so the network safety net cannot turn on until GPS has been
        // silent for 30s after start.
        lastGpsAt = now // 시작 직후엔 안전망을 띄우지 않는다 — gps 가 정상 동작한다고 가정.
        lastFixAt = now
        startedAt = now
        running = true
        // Registration runs on the tracker thread. start() has already returned true, so a failed
        // request only shows up later as isOn turning false.
        h.post {
            val ok = request(FAST_MS)
            if (!ok) { stop(); return@post }
            // gps 가 한동안 조용하면 network 안전망을 켠다.
            h.postDelayed(netCheck, FAST_MS)
        }
        return true
    }

    private val netCheck = object : Runnable {
        override fun run() {
            checkNetwork()
            // This check reschedules itself every FAST_MS, even on the slow interval. Only stop()
            // clears it, through removeCallbacksAndMessages.
            handler?.postDelayed(this, FAST_MS)
        }
    }

    /** 주어진 주기로 gps(+켜져 있으면 network 안전망) 리스너를 다시 건다. */
    private fun request(ms: Long): Boolean {
        val m = lm ?: return false
        val looper = thread?.looper ?: return false
        return try {
            // Each listener is registered again with the new interval. interval changes only when
            // every registration call succeeds.
            m.removeUpdates(gpsListener)
            if (m.allProviders.contains(LocationManager.GPS_PROVIDER))
                m.requestLocationUpdates(LocationManager.GPS_PROVIDER, ms, 0f, gpsListener, looper)
            if (networkOn) {
                m.removeUpdates(netListener)
                m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ms, 0f, netListener, looper)
            }
            interval = ms
            true
        } catch (_: SecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    /** gps 가 gpsSilentAfter() 이상 조용하면 network 안전망을 켜고, 그렇지 않으면 끈다. */
    private fun checkNetwork() {
        val m = lm ?: return
        val looper = thread?.looper ?: return
        // The threshold is 30s on the fast interval and interval + 30s otherwise. For example,
        // SLOW_MS gives 90s.
        val silent = System.currentTimeMillis() - lastGpsAt >= gpsSilentAfter()
        try {
            if (silent && !networkOn && m.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0f, netListener, looper)
                networkOn = true
            } else if (!silent && networkOn) {
                m.removeUpdates(netListener)
                networkOn = false
            }
        } catch (_: SecurityException) {
        } catch (_: IllegalArgumentException) {
        }
    }

    fun stop() {
        if (!running) return
        running = false
        try {
            lm?.removeUpdates(gpsListener)
            lm?.removeUpdates(netListener)
        } catch (_: Exception) {}
        handler?.removeCallbacksAndMessages(null)
        thread?.quitSafely()
        handler = null; thread = null
    }

    private fun onFix(l: Location) {
        // Callbacks that are already queued when stop() runs are ignored.
        if (!running) return
        val now = System.currentTimeMillis()

        // gps 가 오면 도착 시각을 갱신하고, 안전망이 켜져 있으면 끌 수 있는지 본다.
        if (l.provider == LocationManager.GPS_PROVIDER) {
            lastGpsAt = now
            if (networkOn) checkNetwork()
        } else if (now - lastGpsAt < gpsSilentAfter()) {
            return // gps 가 살아 있는 동안엔 network fix 를 버린다.
        }

        lastFixAt = now

        // 부정확한 fix(>50m)는 페이싱에 쓰지 않는다.
        if (!l.hasAccuracy() || l.accuracy <= 50f) {
            pace(l, now)
        }

        // 직전 기록에서 5m 안이고 60초가 안 지났으면 남기지 않는다.
        val prev = last
        // The 60s test uses the fix timestamps, not wall-clock time. A fix is recorded once it is
        // at least 5m away or at least 60s later.
        if (prev != null && l.distanceTo(prev) < 5f && l.time - prev.time < 60_000L) return
        last = l

        val mock = if (Build.VERSION.SDK_INT >= 31) l.isMock else @Suppress("DEPRECATION") l.isFromMockProvider
        val battery = try {
            ctx.getSystemService(BatteryManager::class.java)
                ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (_: Exception) { null }

        // Fields the fix lacks are sent as null. A battery value outside 0..100, or a failed read,
        // is also sent as null.
        GpsBuffer.add(ctx, jsonOf(
            "t" to l.time,
            "lat" to l.latitude,
            "lng" to l.longitude,
            "acc" to (if (l.hasAccuracy()) l.accuracy.toDouble() else null),
            "speed" to (if (l.hasSpeed()) l.speed.toDouble() else null),
            "bearing" to (if (l.hasBearing()) l.bearing.toDouble() else null),
            "alt" to (if (l.hasAltitude()) l.altitude.toDouble() else null),
            "provider" to (l.provider ?: ""),
            "mock" to mock,
            "battery" to battery?.takeIf { it in 0..100 },
        ))
    }

    /**
     * 페이싱 상태 기계. anchor = 마지막으로 반경을 벗어났을 때의 위치/시각.
     *  - anchor 가 없거나 anchor 에서 반경 이상 멀어지면 → anchor 를 새로 잡고,
     *    느린 주기였으면 곧바로 FAST_MS 로 재개.
     *  - FAST_MS 중인데 anchor 반경 안에서 3분 이상 머물면 → SLOW_MS 로 늦춘다.
     * request()(= removeUpdates + re-register)는 interval 이 바뀔 때만 호출된다.
     */
    private fun pace(l: Location, now: Long) {
        val a = anchor
        val base = if (interval == FAST_MS) 25f else 30f
        // anchor/현재 fix 의 정확도 합(최대 100m)이 기본 반경보다 크면 그 값을 반경으로 써서,
        // 흔들리는 위치에 속아 불필요하게 anchor 를 옮기지 않도록 한다.
        val limit = if (a == null) base
        else maxOf(base, minOf(100f, accuracy(l) + accuracy(a)))
        val rearm = a == null || l.distanceTo(a) >= limit
        if (rearm) {
            anchor = l; anchorAt = now
            // Re-registration happens only when the interval actually changes, so ordinary moves
            // keep the current request.
            if (interval != FAST_MS) request(FAST_MS) // 이동 재개 → 즉시 빠른 주기로
            return
        }
        // After this switch interval no longer equals FAST_MS, so this branch cannot fire again
        // until a rearm.
        if (interval == FAST_MS && now - anchorAt >= 180_000L) {
            request(SLOW_MS)
        }
    }

    /**
     * A missing accuracy adds nothing, so the radius falls back to the base.
     */
    private fun accuracy(l: Location): Float = if (l.hasAccuracy()) l.accuracy else 0f

    // gps 요청주기 + 30초 이내로 gps 가 왔으면 조용한 게 아니다(빠른 주기에선 30초).
    private fun gpsSilentAfter(): Long = if (interval == FAST_MS) 30_000L else interval + 30_000L

    companion object {
        const val FAST_MS = 10_000L          // 기본 요청 주기
        const val SLOW_MS = 60_000L          // 한자리에 오래 머물 때의 요청 주기
    }
}
