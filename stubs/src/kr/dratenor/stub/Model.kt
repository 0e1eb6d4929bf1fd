// Part of stubs/: a small in-memory stand-in for the app's backend, for tests and local runs.
// It is not the product's server. This file holds the records the stand-in keeps and the loading
// of stubs/seed.json; every field is public so tests can read (and arrange) the state directly.
package kr.dratenor.stub

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** A list safe to read from a test while the server thread writes to it. */
internal fun <T> list(): MutableList<T> = CopyOnWriteArrayList()

class Company(var name: String)

class Site(val id: Long, var name: String)

class Person(
    val id: Long, var name: String, var phone: String,
    /** driver | laborer | foreman */
    var role: String, var roleLabel: String,
    /** "1조".."10조" */
    var group: String,
    /** 6-character invite code */
    var code: String,
    var siteId: Long,
    /** Both consents (privacy, location) given once, by code sign-in or sign-up. */
    var consented: Boolean = false,
)

class Vehicle(val id: Long, var fleetNo: Int, var kind: String, var driverId: Long?, var siteId: Long)

/** An id/password account; personId is null until it is linked with an invite code. */
class Account(
    val id: Long, var loginId: String, var password: String, var name: String, var phone: String,
    var gender: String, var kind: String, var personId: Long?,
)

/** A bearer token; hasApp on the board means a token was ever issued for the person. */
class Token(val value: String, var personId: Long?, val accountId: Long?, val issuedAt: String) {
    var revoked = false
}

class Attendance(
    val id: Long, val personId: Long, val siteId: Long, val kind: String, val at: String,
    val lat: Double?, val lng: Double?, val accuracy: Double?, val clientId: String,
    val proxy: Boolean, val recordedBy: Long,
)

class Segment(val kind: String, val at: String)

class Trip(
    val id: Long, val siteId: Long, val vehicleId: Long, val driverId: Long, val clientId: String,
    val departAt: String, val proxy: Boolean, val createdBy: Long, val orderId: Long?,
) {
    var arriveAt: String? = null
    /** Work/standby stretches; the first is "work" at departAt. */
    val segments: MutableList<Segment> = list()
    var logged = false
    val state: String get() = segments.lastOrNull()?.kind ?: "work"
}

class Order(
    val id: Long, val siteId: Long, val vehicleId: Long, val orderedAt: String,
    val by: String, val byId: Long, val memo: String,
) {
    var cancelledAt: String? = null
    /** Set when a trip of the vehicle used this order. */
    var tripId: Long? = null
    val open: Boolean get() = cancelledAt == null && tripId == null
}

class Answer(val personId: Long) {
    /** sent | seen | coming | not_coming */
    var status = "sent"
    var proxy = false
    var seenAt: String? = null
    var answeredAt: String? = null
}

class Callout(
    val id: Long, val siteId: Long, val createdAt: String, val createdBy: String, val createdById: Long,
    val target: String, val targetValue: String, val assembleAt: String?, val place: String, val memo: String,
) {
    var closedAt: String? = null
    val answers: MutableList<Answer> = list()
    fun answerOf(personId: Long) = answers.firstOrNull { it.personId == personId }
}

/** A line of the operation log, submitted from a log draft; overwritten lines stay, marked deleted. */
class LogLine(
    val id: Long, val siteId: Long, val vehicleId: Long, val key: String?, val day: String,
    val category: String, val start: String, val end: String, val nextDay: Boolean,
    val tripIds: List<Long>, val reason: String, val submittedAt: String, val submittedBy: Long,
) {
    var deleted = false
    var deletedReason: String? = null
    var deletedAt: String? = null
}

class ChatRoom(val id: Long, val siteId: Long, var title: String, val kind: String, val members: MutableList<Long>)

class ChatMessage(
    val id: Long, val roomId: Long, val senderId: Long, val senderName: String, val body: String,
    /** text | notice */
    val kind: String, val at: String, val clientId: String,
)

class GpsPoint(val personId: Long, val t: Long, val lat: Double, val lng: Double, val acc: Double?, val raw: String)

class Device(var personId: Long?, var accountId: Long?, var platform: String, val pushToken: String, var at: String)

/** One live frame sent (or meant) for a person; delivered = how many open sockets got it. */
class Push(val personId: Long, val type: String, val data: JSONObject, val delivered: Int)

private fun JSONArray.objs() = (0 until length()).mapNotNull { optJSONObject(it) }

/** Fills the server's collections from the seed file. */
internal fun StubServer.loadSeed(file: File) {
    val seed = JSONObject(file.readText(Charsets.UTF_8))
    company.name = seed.optJSONObject("company")?.text("name") ?: ""
    seed.optJSONArray("sites")?.objs()?.forEach { sites.add(Site(it.getLong("id"), it.text("name"))) }
    seed.optJSONArray("people")?.objs()?.forEach { o ->
        val p = Person(o.getLong("id"), o.text("name"), o.text("phone"), o.text("role"), o.text("roleLabel"),
            o.text("group"), o.text("code"), o.optLong("siteId", sites.firstOrNull()?.id ?: 0L))
        people.add(p)
        if (o.text("loginId").isNotBlank())
            accounts.add(Account(newId(), o.text("loginId"), o.text("password"), p.name, p.phone, "", "worker", p.id))
    }
    seed.optJSONArray("vehicles")?.objs()?.forEach { o ->
        vehicles.add(Vehicle(o.getLong("id"), o.optInt("fleet_no"), o.text("kind"),
            if (o.isNull("driverId")) null else o.getLong("driverId"), o.optLong("siteId", sites.firstOrNull()?.id ?: 0L)))
    }
    seed.optJSONArray("rooms")?.objs()?.forEach { o ->
        val members = list<Long>()
        val ids = o.optJSONArray("members")
        if (ids != null) for (i in 0 until ids.length()) members.add(ids.getLong(i))
        else people.filter { it.siteId == o.optLong("siteId") }.forEach { members.add(it.id) }
        rooms.add(ChatRoom(o.getLong("id"), o.optLong("siteId"), o.text("title"), o.optString("kind", "group"), members))
    }
}
