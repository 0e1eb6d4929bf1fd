/*
 * Turns typed server addresses into a scheme-plus-host form and tests whether a URL points at a
 * private LAN host, using string checks alone. ServerFinder.find probes the saved address and the
 * built-in defaults in parallel against /api/health, accepting a reply only if its JSON carries
 * the expected fields. If none answers, it falls back to discover, which listens for mDNS adverts
 * and resolves them one at a time. discover keeps only private-LAN addresses, health-checks each
 * and returns the first that passes. A shared resolving flag serializes the resolves, and
 * discovery is stopped on success or cancellation.
 */
package kr.dratenor.b2b.data

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import kr.dratenor.b2b.BuildConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// 서버 접속 URL 검증·정규화 순수 로직.

/**
 * 스킴이 없으면 localhost·.local·포트 지정 주소 등은 http://, 나머지는 https://를 붙인다.
 * 결과는 소문자 스킴과 호스트(포트 포함)만 남기고 경로·쿼리는 버린다.
 */
fun normalizeServer(raw: String): String {
    // Removes every space, not only those at the ends.
    var s = raw.trim().replace(" ", "")
    if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(s)) {
        val authority = s.substringBefore('/')
        val host = authority.substringBefore(':')
        val plain = host == "localhost" || host.endsWith(".local") ||
            authority.contains(':') || Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(host)
        s = (if (plain) "http://" else "https://") + s
    }
    val m = Regex("^(https?)://([^/?#]+)", RegexOption.IGNORE_CASE).find(s) ?: return s
    return m.groupValues[1].lowercase() + "://" + m.groupValues[2].lowercase()
}

/**
 * *.local(mDNS), 대괄호 IPv6 주소(접두사로 판정), 사설·링크로컬 IPv4
 * (10·172.16–31·192.168·169.254)인지 판정한다.
 */
fun isPrivateLan(url: String): Boolean {
    // Captures a bracketed IPv6 literal, or else everything up to the first ':', '/', '?' or '#';
    // a URL without an http(s) scheme gives false.
    val host = Regex("^https?://(\\[[^\\]]+\\]|[^/:?#]+)", RegexOption.IGNORE_CASE)
        .find(url.trim())?.groupValues?.get(1)?.lowercase() ?: return false
    if (host.endsWith(".local")) return true
    if (host.startsWith("[")) {
        val h = host.trim('[', ']')
        // fc/fd cover the unique-local fc00::/7 range and fe8–feb the link-local fe80::/10 range.
        return h.startsWith("fc") || h.startsWith("fd") || h.startsWith("fe8") ||
            h.startsWith("fe9") || h.startsWith("fea") || h.startsWith("feb")
    }
    // The return inside map leaves isPrivateLan itself, so a host like "example.com" gives false
    // at its first non-numeric label.
    val p = host.split('.').map { it.toIntOrNull() ?: return false }
    if (p.size != 4 || p.any { it !in 0..255 }) return false
    return p[0] == 10 ||
        (p[0] == 172 && p[1] in 16..31) ||
        (p[0] == 192 && p[1] == 168) ||
        (p[0] == 169 && p[1] == 254)
}

/**
 * 앱 서버 자동발견(클라이언트 측). 후보 URL들을 /api/health 지문으로 확인하고,
 * 살아있는 것이 없으면 mDNS(_dratenor._tcp) 광고를 들어 로컬 서버를 찾는다.
 */
object ServerFinder {

    const val SERVICE = "_dratenor._tcp."

    // 앱에 포함된 기본 서버 주소 목록(쉼표 구분) — 끝의 '/'를 떼고 http(s) 주소만 남긴다.
    fun baked(): List<String> =
        BuildConfig.DEFAULT_SERVER.split(',')
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("http") }

    /**
     * Detached from callers' scopes, so health checks launched from discover are not cancelled
     * when its timeout fires; SupervisorJob keeps one failed job from cancelling the others.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Short timeouts bound a dead candidate to roughly 1.5 s to connect plus 2 s to read.
     */
    private val quick = OkHttpClient.Builder()
        .connectTimeout(1500, TimeUnit.MILLISECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .build()

    /** /api/health 응답 지문으로 우리 서버인지 검사 (실패·예외는 false) */
    suspend fun healthy(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            quick.newCall(Request.Builder().url("$url/api/health").build()).execute()
                .use { r -> r.isSuccessful && looksLikeOurs(JSONObject(r.body?.string() ?: "")) }
        } catch (_: Exception) { false }
    }

    fun looksLikeOurs(o: JSONObject) = o.optBoolean("ok") && o.has("authCodeMode")
            && o.has("publicUrl") && o.optString("time").isNotBlank()

    /** 저장본 → 기본 주소 후보를 전부 병렬로 확인해 살아있는 첫 URL을 돌려준다(없으면 mDNS).
     *  skip=이미 실패한 후보(제외). */
    suspend fun find(context: Context, saved: String, skip: String? = null): String? {
        // The saved address comes first; blanks, the skipped URL and repeats are dropped, and
        // distinct keeps the first copy, so the saved entry keeps its lead.
        val cands = (listOf(saved) + baked()).filter { it.isNotBlank() && it != skip }.distinct()
        val ok = coroutineScope {
            // Probes run concurrently, but awaitAll keeps list order, so the earliest-listed
            // healthy candidate wins rather than the fastest.
            cands.map { async { if (healthy(it)) it else null } }.awaitAll()
        }
        return ok.firstOrNull { it != null }
            ?: discover(context, 6000L)?.takeIf { it != skip }
    }

    /** mDNS 탐색: 첫 번째 *살아있는* 광고 서비스를 돌려준다(없으면 타임아웃→null).
     *  지문까지 검사해 죽은/남의 광고를 걸러낸다.
     *  resolve는 한 번에 하나만 진행하고, 실패하면 다음 광고를 기다린다. */
    suspend fun discover(context: Context, timeoutMs: Long): String? {
        val nsd = context.applicationContext.getSystemService(NsdManager::class.java) ?: return null
        // On timeout the coroutine is cancelled, which stops discovery through
        // invokeOnCancellation, and null is returned.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                var resolving = false
                // lateinit lets stopDiscovery refer to the listener before it is assigned below.
                lateinit var discovery: NsdManager.DiscoveryListener
                fun stopDiscovery() {
                    try { nsd.stopServiceDiscovery(discovery) } catch (_: Exception) {}
                }
                discovery = object : NsdManager.DiscoveryListener {
                    override fun onServiceFound(info: NsdServiceInfo) {
                        if (resolving || !info.serviceType.startsWith("_dratenor._tcp")) return
                        resolving = true
                        @Suppress("DEPRECATION")
                        nsd.resolveService(info, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {
                                resolving = false
                            }
                            override fun onServiceResolved(si: NsdServiceInfo) {
                                val host = si.host
                                // An IPv4 address is used as is and any other address is
                                // bracketed; a null host or address clears the flag so the next
                                // advert can be tried.
                                val ip = when (host) {
                                    is Inet4Address -> host.hostAddress
                                    null -> null
                                    else -> host.hostAddress?.let { "[$it]" } // IPv6는 브래킷
                                } ?: run { resolving = false; return }
                                val url = "http://$ip:${si.port}"
                                // 사설 LAN 주소로 광고된 서버만 받는다
                                if (!isPrivateLan(url)) { resolving = false; return }
                                io.launch {
                                    // The isActive check prevents a second resume after a timeout
                                    // or an earlier success.
                                    if (healthy(url) && cont.isActive) {
                                        stopDiscovery()
                                        cont.resume(url)
                                    } else {
                                        resolving = false // 다음 광고를 기다린다
                                    }
                                }
                            }
                        })
                    }
                    override fun onServiceLost(info: NsdServiceInfo) {}
                    override fun onDiscoveryStarted(serviceType: String) {}
                    override fun onDiscoveryStopped(serviceType: String) {}
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                        // Ends the wait at once with null instead of waiting out the timeout.
                        if (cont.isActive) cont.resume(null)
                    }
                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                }
                try { nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, discovery) }
                catch (_: Exception) { if (cont.isActive) cont.resume(null) }
                cont.invokeOnCancellation { stopDiscovery() }
            }
        }
    }
}
