// Part of stubs/: a small in-memory stand-in for the app's backend, for tests and local runs; not
// the product's server. Sign-in (invite code with consent, id/password, sign-up, link), sign-out,
// me, push tokens and GPS points.
package kr.dratenor.stub

import java.time.Instant
import org.json.JSONArray

private val LOGIN_ID = Regex("^[a-z0-9]{4,20}$")

/** The person behind the token; an account not yet linked to a company gets 403. */
internal fun StubServer.person(r: Req): Person {
    val t = r.token ?: throw Fail(401, "unauthorized", "다시 로그인해 주세요.")
    val pid = t.personId ?: throw Fail(403, "no_company", "업체와 연결한 뒤 쓸 수 있어요.")
    return people.firstOrNull { it.id == pid } ?: throw Fail(401, "unauthorized", "다시 로그인해 주세요.")
}

internal fun StubServer.vehicleOf(p: Person): Vehicle? = vehicles.firstOrNull { it.driverId == p.id }

internal fun StubServer.meJson(p: Person) = obj(
    "id" to p.id, "name" to p.name, "role" to p.role, "roleLabel" to p.roleLabel,
    "isForeman" to (p.role == "foreman"), "phone" to p.phone, "group" to p.group,
    "company" to obj("name" to company.name),
    "sites" to arr(sites.filter { it.id == p.siteId }.map { obj("id" to it.id, "name" to it.name) }),
).apply {
    vehicleOf(p)?.let { put("vehicle", obj("id" to it.id, "fleet_no" to it.fleetNo, "kind" to it.kind)) }
}

private fun accountJson(a: Account) = obj(
    "id" to a.id, "loginId" to a.loginId, "name" to a.name, "phone" to a.phone,
    "gender" to a.gender, "kind" to a.kind,
)

private fun StubServer.byCode(raw: String): Person {
    val code = raw.trim().uppercase()
    if (code.isBlank()) throw Fail(400, "bad_code", "초대코드를 넣어 주세요.")
    return people.firstOrNull { it.code.uppercase() == code }
        ?: throw Fail(404, "bad_code", "초대코드가 맞지 않아요. 업체 관리자에게 다시 확인해 주세요.")
}

/** A token for a person: hasApp turns true, so the board changes. */
private fun StubServer.signIn(p: Person, accountId: Long?): Token {
    val t = newToken(p.id, accountId)
    boardChanged(p.siteId)
    return t
}

private fun consentsGiven(r: Req): Boolean {
    val c = r.body.optJSONObject("consents") ?: return false
    return c.optBoolean("privacy") && c.optBoolean("location")
}

/** POST /api/auth/code {code, client, consents} -> {needConsent, name, company} or {token, me} */
internal fun StubServer.authCode(r: Req): Any {
    val p = byCode(r.body.text("code"))
    if (!p.consented && !consentsGiven(r))
        return obj("needConsent" to true, "name" to p.name, "company" to company.name)
    p.consented = true
    return obj("token" to signIn(p, null).value, "me" to meJson(p))
}

/** POST /api/account/signup {kind, name, gender, phone, loginId, password, client, consents} -> {token, account} */
internal fun StubServer.signup(r: Req): Any {
    val b = r.body
    val name = b.text("name").trim()
    val loginId = b.text("loginId").trim()
    when {
        name.isBlank() -> throw Fail(400, "invalid", "이름을 넣어 주세요.")
        b.text("gender").isBlank() -> throw Fail(400, "invalid", "성별을 골라 주세요.")
        b.text("phone").isBlank() -> throw Fail(400, "invalid", "전화번호를 넣어 주세요.")
        !LOGIN_ID.matches(loginId) -> throw Fail(400, "invalid", "아이디는 영어 소문자, 숫자로 4~20자여야 해요.")
        b.text("password").length < 6 -> throw Fail(400, "invalid", "비밀번호는 6자 이상이어야 해요.")
        !consentsGiven(r) -> throw Fail(400, "consent", "개인정보와 위치정보 수집·이용에 동의해 주세요.")
        accounts.any { it.loginId == loginId } -> throw Fail(409, "duplicate", "이미 쓰는 아이디예요. 다른 아이디를 넣어 주세요.")
    }
    val a = Account(newId(), loginId, b.text("password"), name, b.text("phone").trim(), b.text("gender"),
        b.text("kind").ifBlank { "worker" }, null)
    accounts.add(a)
    return obj("token" to newToken(null, a.id).value, "account" to accountJson(a))
}

/** POST /api/account/login {loginId, password, client} -> {token, me} when linked, else {token, account} */
internal fun StubServer.login(r: Req): Any {
    val loginId = r.body.text("loginId").trim()
    val password = r.body.text("password")
    if (loginId.isBlank() || password.isBlank()) throw Fail(400, "invalid", "아이디와 비밀번호를 넣어 주세요.")
    val a = accounts.firstOrNull { it.loginId == loginId && it.password == password }
        ?: throw Fail(401, "bad_login", "아이디나 비밀번호가 맞지 않아요.")
    val p = a.personId?.let { id -> people.firstOrNull { it.id == id } }
        ?: return obj("token" to newToken(null, a.id).value, "account" to accountJson(a))
    return obj("token" to signIn(p, a.id).value, "me" to meJson(p))
}

/** POST /api/account/link {code} -> {token, me}: binds the caller's account to the person of the code. */
internal fun StubServer.link(r: Req): Any {
    val t = r.token!!
    val a = accounts.firstOrNull { it.id == t.accountId }
        ?: throw Fail(400, "no_account", "아이디로 가입한 뒤 연결해 주세요.")
    val p = byCode(r.body.text("code"))
    if (a.personId != null && a.personId != p.id) throw Fail(409, "linked", "이미 다른 업체와 연결된 계정이에요.")
    if (accounts.any { it.personId == p.id && it.id != a.id })
        throw Fail(409, "code_used", "이미 다른 계정과 연결된 초대코드예요. 업체 관리자에게 확인해 주세요.")
    a.personId = p.id
    p.consented = true // given at sign-up
    t.revoked = true
    return obj("token" to signIn(p, a.id).value, "me" to meJson(p))
}

/** POST /api/auth/logout {pushToken}: the token stops working and its push token is dropped. */
internal fun StubServer.logout(r: Req): Any {
    val t = r.token!!
    t.revoked = true
    val pushToken = r.body.text("pushToken")
    devices.removeAll { (pushToken.isNotBlank() && it.pushToken == pushToken) }
    sockets.filter { it.token == t.value }.forEach { it.ws?.close(1000, "logout") }
    return obj("ok" to true)
}

/** POST /api/devices {platform, pushToken}: one entry per push token, owned by the latest caller. */
internal fun StubServer.device(r: Req): Any {
    val t = r.token!!
    val pushToken = r.body.text("pushToken").trim()
    if (pushToken.isBlank()) throw Fail(400, "invalid", "푸시 토큰이 없어요.")
    val d = devices.firstOrNull { it.pushToken == pushToken }
        ?: Device(t.personId, t.accountId, "", pushToken, "").also { devices.add(it) }
    d.personId = t.personId; d.accountId = t.accountId
    d.platform = r.body.text("platform").ifBlank { "android" }; d.at = nowIso()
    return obj("ok" to true)
}

/** POST /api/gps {points:[{t, lat, lng, acc, ...}]} -> {accepted}; a point without lat/lng or seen before is not accepted. */
internal fun StubServer.gps(r: Req): Any {
    val p = person(r)
    val points = r.body.opt("points") as? JSONArray ?: throw Fail(400, "invalid", "위치 기록 형식이 맞지 않아요.")
    val mine = gpsPoints.getOrPut(p.id) { list() }
    var accepted = 0
    for (i in 0 until points.length()) {
        val o = points.optJSONObject(i) ?: continue
        if (o.isNull("lat") || o.isNull("lng")) continue
        val lat = o.optDouble("lat"); val lng = o.optDouble("lng")
        if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) continue
        val t = if (o.isNull("t")) now().toEpochMilli() else o.optLong("t")
        if (mine.any { it.t == t && it.lat == lat && it.lng == lng }) continue
        mine.add(GpsPoint(p.id, t, lat, lng, if (o.isNull("acc")) null else o.optDouble("acc"), o.toString()))
        accepted++
    }
    return obj("accepted" to accepted)
}

/** An ISO time from the body, or now when absent; unreadable -> 400. */
internal fun StubServer.at(r: Req, key: String = "at"): Instant {
    val s = r.body.text(key)
    if (s.isBlank()) return now()
    return runCatching { Instant.parse(s) }.recoverCatching { java.time.OffsetDateTime.parse(s).toInstant() }
        .getOrElse { throw Fail(400, "invalid", "시각 형식이 맞지 않아요.") }
}
