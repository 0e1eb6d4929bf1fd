// stubs/: a small in-memory stand-in for the app's backend, for the app's tests and local runs.
// It is not the product's server. It answers the paths of PROJECT.md's "Server contract" on
// 127.0.0.1 (HTTP and the /api/live WebSocket, both through OkHttp's MockWebServer), computes every
// answer from its state, and starts from stubs/seed.json.
package kr.dratenor.stub

import java.io.File
import java.net.InetAddress
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** A refusal: answered as {error, message} (plus extra fields) with the status. */
internal class Fail(val status: Int, val error: String, message: String, val extra: JSONObject? = null) :
    RuntimeException(message)

/** One HTTP request, its JSON body ({} when empty) and the token it carried. */
internal class Req(val method: String, val seg: List<String>, val url: HttpUrl, val body: JSONObject, val token: Token?)

class StubServer(seedFile: File = File("stubs/seed.json")) {
    /** "Now" for every timestamp and for "today" (Asia/Seoul); a test may set a fixed clock. */
    var clock: Clock = Clock.systemUTC()

    val company = Company("")
    val sites: MutableList<Site> = list()
    val people: MutableList<Person> = list()
    val vehicles: MutableList<Vehicle> = list()
    val accounts: MutableList<Account> = list()
    val tokens: MutableList<Token> = list()
    val attendance: MutableList<Attendance> = list()
    val trips: MutableList<Trip> = list()
    val orders: MutableList<Order> = list()
    val callouts: MutableList<Callout> = list()
    val logLines: MutableList<LogLine> = list()
    val rooms: MutableList<ChatRoom> = list()
    val messages: MutableList<ChatMessage> = list()
    /** roomId -> (personId -> last read message id) */
    val readPositions: MutableMap<Long, MutableMap<Long, Long>> = ConcurrentHashMap()
    /** personId -> points posted to /api/gps */
    val gpsPoints: MutableMap<Long, MutableList<GpsPoint>> = ConcurrentHashMap()
    /** Push tokens from /api/devices, one entry per push token. */
    val devices: MutableList<Device> = list()
    /** Open /api/live connections. */
    val sockets: MutableList<LiveSocket> = list()
    /** Every live frame the server sent or meant to send, in order. */
    val pushes: MutableList<Push> = list()

    internal val lock = Any()
    private var seq = 1000L
    internal fun newId(): Long = synchronized(lock) { ++seq }

    private val server = MockWebServer()
    var url: String = ""
        private set

    init {
        loadSeed(seedFile)
        val maxSeedId = (people.map { it.id } + vehicles.map { it.id } + rooms.map { it.id } + sites.map { it.id }).maxOrNull() ?: 0L
        if (maxSeedId >= seq) seq = maxSeedId
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drop them so a long run stays small.
                while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return handle(request)
            }
        }
    }

    /** Listens on 127.0.0.1 (port 0 = any free one) and returns the base url, e.g. http://127.0.0.1:8080. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "http://127.0.0.1:${server.port}"
        return url
    }

    fun stop() {
        sockets.forEach { it.ws?.close(1001, "server stopped") }
        sockets.clear()
        server.shutdown()
    }

    /** Revokes every token of the person and tells their open live sockets (session.revoked), then closes them. */
    fun revoke(personId: Long) {
        synchronized(lock) {
            tokens.filter { it.personId == personId }.forEach { it.revoked = true }
            push(listOf(personId), "session.revoked", JSONObject())
            sockets.filter { it.personId == personId }.forEach { it.ws?.close(1000, "revoked") }
        }
    }

    /** Changes a person (e.g. name, role, vehicle) as an admin would; pushes me.updated and the board. */
    fun updatePerson(personId: Long, change: (Person) -> Unit) {
        synchronized(lock) {
            val p = people.first { it.id == personId }
            change(p)
            push(listOf(p.id), "me.updated", meJson(p))
            boardChanged(p.siteId)
        }
    }

    // ---- time -------------------------------------------------------------------------------

    internal fun now(): Instant = clock.instant()
    internal fun nowIso(): String = iso(now())

    // ---- HTTP -------------------------------------------------------------------------------

    private fun handle(rq: RecordedRequest): MockResponse {
        val u = rq.requestUrl ?: return reply(400, err("bad_request", "요청 주소가 맞지 않아요."))
        val seg = u.pathSegments.filter { it.isNotEmpty() }
        val method = rq.method ?: "GET"
        val text = rq.body.readUtf8()
        if (seg.firstOrNull() != "api") return reply(404, err("not_found", "없는 주소예요."))
        val bearer = rq.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim() ?: u.queryParameter("token")
        val token = synchronized(lock) { tokens.firstOrNull { it.value == bearer && !it.revoked } }
        if (method == "GET" && seg == listOf("api", "live")) {
            val pid = token?.personId ?: return reply(401, err("unauthorized", "다시 로그인해 주세요."))
            return MockResponse().withWebSocketUpgrade(LiveSocket(pid, token.value))
        }
        return try {
            val body = if (text.isBlank()) JSONObject()
                else JSONTokener(text).nextValue() as? JSONObject ?: throw Fail(400, "bad_request", "요청 형식이 맞지 않아요.")
            val out = synchronized(lock) { route(Req(method, seg.drop(1), u, body, token)) }
            reply(200, out)
        } catch (f: Fail) {
            val o = err(f.error, f.message ?: "")
            f.extra?.let { x -> x.keys().forEach { k -> o.put(k, x.get(k)) } }
            reply(f.status, o)
        } catch (e: org.json.JSONException) {
            reply(400, err("bad_request", "요청 형식이 맞지 않아요."))
        } catch (e: Exception) {
            reply(500, err("server", "서버 오류가 났어요: ${e.message}"))
        }
    }

    private fun err(error: String, message: String) = obj("error" to error, "message" to message)

    private fun reply(status: Int, out: Any?) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(out?.toString() ?: "null")

    /** Every path of the contract; handlers live in Accounts.kt, Work.kt, Board.kt and Chat.kt. */
    private fun route(r: Req): Any? {
        val s = r.seg
        fun on(method: String, vararg p: String) =
            r.method == method && s.size == p.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        return when {
            on("GET", "health") -> obj("ok" to true, "authCodeMode" to "code", "publicUrl" to url, "time" to nowIso())
            on("POST", "auth", "code") -> authCode(r)
            on("POST", "account", "signup") -> signup(r)
            on("POST", "account", "login") -> login(r)
            r.token == null -> throw Fail(401, "unauthorized", "다시 로그인해 주세요.")
            on("POST", "account", "link") -> link(r)
            on("POST", "auth", "logout") -> logout(r)
            on("POST", "devices") -> device(r)
            on("GET", "me") -> meJson(person(r))
            on("POST", "attendance") -> attend(r)
            on("GET", "attendance", "mine") -> myAttendance(r)
            on("POST", "trips") -> depart(r)
            on("POST", "trips", "*", "segment") -> segment(r, id(s[1]))
            on("POST", "trips", "*", "arrive") -> arrive(r, id(s[1]))
            on("GET", "trips", "mine", "open") -> openTrip(r)
            on("GET", "trips", "mine") -> myTrips(r)
            on("POST", "vehicles", "*", "order") -> order(r, id(s[1]))
            on("GET", "orders", "mine") -> myOrder(r)
            on("POST", "orders", "*", "cancel") -> cancelOrder(r, id(s[1]))
            on("POST", "callouts") -> sendCallout(r)
            on("GET", "callouts", "active") -> activeCallout(r)
            on("POST", "callouts", "*", "respond") -> respond(r, id(s[1]))
            on("POST", "callouts", "*", "seen") -> seen(r, id(s[1]))
            on("POST", "callouts", "*", "proxy") -> proxyAnswer(r, id(s[1]))
            on("POST", "callouts", "*", "realert") -> realert(r, id(s[1]))
            on("POST", "callouts", "*", "close") -> closeCallout(r, id(s[1]))
            on("GET", "sites", "*", "board") -> board(r, id(s[1]))
            on("GET", "sites", "*", "log-draft") -> logDraft(r, id(s[1]))
            on("POST", "sites", "*", "log-draft", "submit") -> submitLog(r, id(s[1]))
            on("GET", "chat", "rooms") -> chatRooms(r)
            on("GET", "chat", "rooms", "*", "messages") -> chatMessages(r, id(s[2]))
            on("POST", "chat", "rooms", "*", "messages") -> sendMessage(r, id(s[2]))
            on("POST", "chat", "rooms", "*", "read") -> readRoom(r, id(s[2]))
            on("POST", "gps") -> gps(r)
            else -> throw Fail(404, "not_found", "없는 주소예요.")
        }
    }

    private fun id(s: String) = s.toLongOrNull() ?: throw Fail(404, "not_found", "없는 항목이에요.")

    // ---- live -------------------------------------------------------------------------------

    /** One /api/live connection of a person; the server-side socket is kept to push frames. */
    inner class LiveSocket(val personId: Long, val token: String) : WebSocketListener() {
        @Volatile var ws: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            synchronized(lock) {
                // The token may have been revoked between the upgrade and now.
                if (tokens.any { it.value == token && !it.revoked }) sockets.add(this)
                else {
                    webSocket.send(frame("session.revoked", JSONObject()))
                    webSocket.close(1000, "revoked")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(this)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(this) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(this) }
    }

    private fun frame(type: String, data: JSONObject) = obj("type" to type, "data" to data).toString()

    /** Sends {type, data} to every open socket of each person and records it in [pushes]. */
    internal fun push(personIds: Collection<Long>, type: String, data: JSONObject) {
        val text = frame(type, data)
        for (pid in personIds.distinct()) {
            val open = sockets.filter { it.personId == pid }
            open.forEach { it.ws?.send(text) }
            pushes.add(Push(pid, type, JSONObject(data.toString()), open.size))
        }
    }

    /** Tells the site's foremen that something their board shows has changed. */
    internal fun boardChanged(siteId: Long) =
        push(people.filter { it.siteId == siteId && it.role == "foreman" }.map { it.id }, "board", JSONObject())

    internal fun newToken(personId: Long?, accountId: Long?): Token =
        Token("tok_" + UUID.randomUUID().toString().replace("-", ""), personId, accountId, nowIso()).also { tokens.add(it) }
}

private val ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)

/** UTC ISO-8601 with milliseconds always written, so stored times also sort as text. */
internal fun iso(i: Instant): String = ISO_MILLIS.format(i)

/** A JSON object; a null value is written as JSON null. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
}

internal fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

/** A missing key and JSON null both read as "". */
internal fun JSONObject.text(k: String): String = if (isNull(k)) "" else optString(k, "")

/** Runs the stub alone: `--port N` (else env STUB_PORT, else 8080), optional `--seed FILE`; prints the url. */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = arg("--port")?.toIntOrNull() ?: System.getenv("STUB_PORT")?.toIntOrNull() ?: 8080
    val stub = StubServer(File(arg("--seed") ?: "stubs/seed.json"))
    println(stub.start(port))
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    CountDownLatch(1).await()
}
