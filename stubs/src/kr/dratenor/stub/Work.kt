// Part of stubs/: a small in-memory stand-in for the app's backend, for tests and local runs; not
// the product's server. The field work: attendance, trips, departure orders and call-outs.
package kr.dratenor.stub

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

/**
 * Handles the field-work requests on in-memory lists: attendance punches, vehicle trips with work
 * and standby segments, departure orders and call-outs. The handlers resolve the caller with
 * person(r), check role and site through foreman, checkSite or siteOf, then change the shared
 * lists and call push and boardChanged so that apps and the board refresh. Attendance and trip
 * creation reuse an earlier record with the same clientId, so a retried request returns that
 * record instead of adding another. A trip started while its vehicle has an open order stores the
 * order's id, and that order's tripId is set, after which the order can no longer be cancelled. A
 * new call-out on a site closes the open one first and tells that call-out's recipients it is
 * closed.
 */
internal val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")

/** Seoul calendar date YYYY-MM-DD of an ISO instant. */
internal fun seoulDay(iso: String): String = Instant.parse(iso).atZone(SEOUL).toLocalDate().toString()

internal fun StubServer.today(): String = now().atZone(SEOUL).toLocalDate().toString()

private fun foreman(p: Person) {
    if (p.role != "foreman") throw Fail(403, "forbidden", "반장만 할 수 있어요.")
}

/** The caller's own site; another site's id gets 403. */
private fun checkSite(p: Person, siteId: Long) {
    if (siteId != p.siteId) throw Fail(403, "forbidden", "내 현장이 아니에요.")
}

private fun StubServer.siteOf(r: Req, p: Person): Long {
    val s = if (r.body.isNull("siteId")) p.siteId else r.body.optLong("siteId")
    checkSite(p, s)
    return s
}

// ---- attendance ---------------------------------------------------------------------------

/** POST /api/attendance {siteId, kind, lat, lng, accuracy, clientId, at}; a foreman may add personId (proxy). */
internal fun StubServer.attend(r: Req): Any {
    val me = person(r)
    val b = r.body
    val siteId = siteOf(r, me)
    val kind = b.text("kind")
    if (kind != "in" && kind != "out") throw Fail(400, "invalid", "출근인지 퇴근인지 알 수 없어요.")
    val target = if (b.isNull("personId") || b.optLong("personId") == me.id) me else {
        foreman(me)
        people.firstOrNull { it.id == b.optLong("personId") && it.siteId == siteId }
            ?: throw Fail(404, "not_found", "그 사람을 찾을 수 없어요.")
    }
    val clientId = b.text("clientId").ifBlank { "server-" + newId() }
    attendance.firstOrNull { it.clientId == clientId && it.personId == target.id }?.let { return attendanceJson(it) }
    fun num(k: String) = if (b.isNull(k)) null else b.optDouble(k).takeIf { !it.isNaN() }
    val a = Attendance(newId(), target.id, siteId, kind, iso(at(r)), num("lat"), num("lng"), num("accuracy"),
        clientId, target.id != me.id, me.id)
    attendance.add(a)
    if (a.proxy) push(listOf(target.id), "attendance", JSONObject())
    boardChanged(siteId)
    return attendanceJson(a)
}

private fun attendanceJson(a: Attendance) = obj("id" to a.id, "kind" to a.kind, "at" to a.at, "proxy" to a.proxy)

/** GET /api/attendance/mine?siteId= -> today's (Seoul) records, oldest first. */
internal fun StubServer.myAttendance(r: Req): Any {
    val me = person(r)
    val siteId = r.url.queryParameter("siteId")?.toLongOrNull() ?: me.siteId
    val day = today()
    return arr(attendance.filter { it.personId == me.id && it.siteId == siteId && seoulDay(it.at) == day }
        .sortedBy { Instant.parse(it.at) }.map { attendanceJson(it) })
}

/** The person's latest attendance of today on their site, or null. */
internal fun StubServer.lastAttendance(p: Person): Attendance? {
    val day = today()
    return attendance.filter { it.personId == p.id && it.siteId == p.siteId && seoulDay(it.at) == day }
        .maxByOrNull { Instant.parse(it.at) }
}

// ---- trips --------------------------------------------------------------------------------

internal fun StubServer.openOrder(vehicleId: Long) = orders.lastOrNull { it.vehicleId == vehicleId && it.open }

internal fun StubServer.openTripOf(vehicleId: Long) = trips.firstOrNull { it.vehicleId == vehicleId && it.arriveAt == null }

private fun StubServer.trip(me: Person, id: Long): Trip {
    val t = trips.firstOrNull { it.id == id } ?: throw Fail(404, "not_found", "그 운행을 찾을 수 없어요.")
    if (t.driverId != me.id && !(me.role == "foreman" && me.siteId == t.siteId))
        throw Fail(403, "forbidden", "내 운행이 아니에요.")
    return t
}

/** After a trip change: the driver hears of it when the foreman made it; the board always. */
private fun StubServer.tripChanged(me: Person, t: Trip) {
    if (me.id != t.driverId) push(listOf(t.driverId), "trip", JSONObject())
    boardChanged(t.siteId)
}

/** POST /api/trips {siteId, clientId, at, vehicleId?} -> {id}; a foreman with vehicleId records it for the driver. */
internal fun StubServer.depart(r: Req): Any {
    val me = person(r)
    val b = r.body
    val clientId = b.text("clientId").ifBlank { "server-" + newId() }
    trips.firstOrNull { it.clientId == clientId }?.let { return obj("id" to it.id) }
    val siteId = siteOf(r, me)
    val v = when (me.role) {
        "driver" -> {
            val own = vehicleOf(me) ?: throw Fail(400, "no_vehicle", "배정된 차량이 없어요. 반장에게 말해 주세요.")
            if (!b.isNull("vehicleId") && b.optLong("vehicleId") != own.id) throw Fail(403, "forbidden", "내 차량이 아니에요.")
            own
        }
        "foreman" -> {
            if (b.isNull("vehicleId")) throw Fail(400, "invalid", "차량을 골라 주세요.")
            vehicles.firstOrNull { it.id == b.optLong("vehicleId") && it.siteId == siteId }
                ?: throw Fail(404, "not_found", "그 차량을 찾을 수 없어요.")
        }
        else -> throw Fail(403, "forbidden", "기사만 작업 출발을 기록할 수 있어요.")
    }
    val driverId = v.driverId ?: throw Fail(400, "no_driver", "배정된 기사가 없는 차량이에요.")
    if (openTripOf(v.id) != null) throw Fail(409, "open_trip", "${v.fleetNo}호차는 이미 운행 중이에요.")
    val order = openOrder(v.id)
    val departAt = iso(at(r))
    val t = Trip(newId(), siteId, v.id, driverId, clientId, departAt, me.id != driverId, me.id, order?.id)
    t.segments.add(Segment("work", departAt))
    trips.add(t)
    order?.tripId = t.id
    tripChanged(me, t)
    return obj("id" to t.id)
}

/** POST /api/trips/{id}/segment {kind: standby|work, at} */
internal fun StubServer.segment(r: Req, id: Long): Any {
    val me = person(r)
    val t = trip(me, id)
    val kind = r.body.text("kind")
    if (kind != "standby" && kind != "work") throw Fail(400, "invalid", "대기인지 작업인지 알 수 없어요.")
    if (t.arriveAt != null) throw Fail(409, "finished", "이미 끝난 운행이에요.")
    if (t.state != kind) {
        val at = maxOf(at(r), Instant.parse(t.segments.last().at))
        t.segments.add(Segment(kind, iso(at)))
        tripChanged(me, t)
    }
    return obj("id" to t.id, "state" to t.state)
}

/** POST /api/trips/{id}/arrive {at} -> {logLines: 0}: the finished trip waits for the foreman's review. */
internal fun StubServer.arrive(r: Req, id: Long): Any {
    val me = person(r)
    val t = trip(me, id)
    if (t.arriveAt == null) {
        t.arriveAt = iso(maxOf(at(r), Instant.parse(t.segments.last().at)))
        tripChanged(me, t)
        push(people.filter { it.siteId == t.siteId && it.role == "foreman" }.map { it.id }, "log.updated", JSONObject())
    }
    return obj("id" to t.id, "logLines" to 0)
}

/** GET /api/trips/mine/open -> {id, departAt, state} or null */
internal fun StubServer.openTrip(r: Req): Any? {
    val me = person(r)
    val t = trips.firstOrNull { it.driverId == me.id && it.arriveAt == null } ?: return null
    return obj("id" to t.id, "departAt" to t.departAt, "state" to t.state)
}

/** GET /api/trips/mine -> the caller's trips, oldest first. */
internal fun StubServer.myTrips(r: Req): Any {
    val me = person(r)
    return arr(trips.filter { it.driverId == me.id }.sortedBy { Instant.parse(it.departAt) }.map { t ->
        obj("id" to t.id, "departAt" to t.departAt, "arriveAt" to t.arriveAt,
            "vehicleLabel" to "${vehicles.firstOrNull { it.id == t.vehicleId }?.fleetNo ?: ""}호차",
            "proxy" to t.proxy, "logged" to t.logged)
    })
}

// ---- departure orders ---------------------------------------------------------------------

private fun StubServer.orderJson(o: Order) = obj(
    "id" to o.id, "orderedAt" to o.orderedAt, "by" to o.by, "memo" to o.memo,
    "fleetNo" to vehicles.firstOrNull { it.id == o.vehicleId }?.fleetNo,
)

/** POST /api/vehicles/{id}/order {memo?} -> {fleetNo}; a newer order replaces an open one. */
internal fun StubServer.order(r: Req, vehicleId: Long): Any {
    val me = person(r)
    foreman(me)
    val v = vehicles.firstOrNull { it.id == vehicleId && it.siteId == me.siteId }
        ?: throw Fail(404, "not_found", "그 차량을 찾을 수 없어요.")
    if (openTripOf(v.id) != null) throw Fail(409, "open_trip", "${v.fleetNo}호차는 이미 운행 중이에요.")
    openOrder(v.id)?.cancelledAt = nowIso()
    val o = Order(newId(), v.siteId, v.id, nowIso(), me.name, me.id, r.body.text("memo").trim())
    orders.add(o)
    v.driverId?.let { push(listOf(it), "order.new", orderJson(o)) }
    boardChanged(v.siteId)
    return obj("id" to o.id, "fleetNo" to v.fleetNo)
}

/** GET /api/orders/mine -> the open order of the caller's vehicle, or null */
internal fun StubServer.myOrder(r: Req): Any? {
    val v = vehicleOf(person(r)) ?: return null
    return openOrder(v.id)?.let { orderJson(it) }
}

/** POST /api/orders/{id}/cancel */
internal fun StubServer.cancelOrder(r: Req, id: Long): Any {
    val me = person(r)
    foreman(me)
    val o = orders.firstOrNull { it.id == id && it.siteId == me.siteId } ?: throw Fail(404, "not_found", "그 출발 지시를 찾을 수 없어요.")
    if (o.tripId != null) throw Fail(409, "departed", "이미 출발한 지시라 취소할 수 없어요.")
    if (o.cancelledAt == null) {
        o.cancelledAt = nowIso()
        vehicles.firstOrNull { it.id == o.vehicleId }?.driverId?.let { push(listOf(it), "order.cancel", obj("id" to o.id)) }
        boardChanged(o.siteId)
    }
    return obj("id" to o.id, "cancelled" to true)
}

// ---- call-outs ----------------------------------------------------------------------------

internal fun StubServer.openCallout(siteId: Long) = callouts.lastOrNull { it.siteId == siteId && it.closedAt == null }

/** The call-out as GET /api/callouts/active gives it to one recipient. */
internal fun calloutJson(c: Callout, personId: Long) = obj(
    "id" to c.id, "createdAt" to c.createdAt, "createdBy" to c.createdBy, "place" to c.place,
    "assembleAt" to c.assembleAt, "memo" to c.memo,
    "mine" to obj("status" to (c.answerOf(personId)?.status ?: "sent")),
)

private fun StubServer.tellRecipients(c: Callout, type: String, ids: List<Long>, extra: Pair<String, Any>? = null) {
    for (pid in ids) push(listOf(pid), type, calloutJson(c, pid).apply { extra?.let { put(it.first, it.second) } })
}

/** POST /api/callouts {siteId, target: all|group, targetValue, assembleAt, place, memo} -> {id, recipients} */
internal fun StubServer.sendCallout(r: Req): Any {
    val me = person(r)
    foreman(me)
    val b = r.body
    val siteId = siteOf(r, me)
    val target = b.text("target").ifBlank { "all" }
    val group = b.text("targetValue").trim()
    if (target != "all" && target != "group") throw Fail(400, "invalid", "소집 대상을 골라 주세요.")
    if (target == "group" && group.isBlank()) throw Fail(400, "invalid", "소집할 조를 골라 주세요.")
    val assembleAt = b.text("assembleAt").takeIf { it.isNotBlank() }?.let { iso(at(r, "assembleAt")) }
    val recipients = people.filter { it.siteId == siteId && it.role != "foreman" && (target == "all" || it.group == group) }
    if (recipients.isEmpty()) throw Fail(400, "no_recipients", "소집할 사람이 없어요.")
    openCallout(siteId)?.let { old ->
        old.closedAt = nowIso()
        tellRecipients(old, "callout.update", old.answers.map { it.personId }, "closed" to true)
    }
    val c = Callout(newId(), siteId, nowIso(), me.name, me.id, target, if (target == "group") group else "",
        assembleAt, b.text("place").trim(), b.text("memo").trim())
    recipients.forEach { c.answers.add(Answer(it.id)) }
    callouts.add(c)
    tellRecipients(c, "callout.new", recipients.map { it.id })
    boardChanged(siteId)
    return obj("id" to c.id, "recipients" to arr(recipients.map { obj("personId" to it.id, "name" to it.name) }))
}

/** GET /api/callouts/active?siteId= -> the open call-out the caller was sent, or null */
internal fun StubServer.activeCallout(r: Req): Any? {
    val me = person(r)
    val siteId = r.url.queryParameter("siteId")?.toLongOrNull() ?: me.siteId
    val c = openCallout(siteId) ?: return null
    if (c.answerOf(me.id) == null) return null
    return calloutJson(c, me.id)
}

private fun StubServer.callout(me: Person, id: Long): Callout {
    val c = callouts.firstOrNull { it.id == id && it.siteId == me.siteId } ?: throw Fail(404, "not_found", "그 소집을 찾을 수 없어요.")
    if (c.closedAt != null) throw Fail(409, "closed", "이미 끝난 소집이에요.")
    return c
}

private fun answerIn(b: JSONObject): String {
    val a = b.text("answer")
    if (a != "coming" && a != "not_coming") throw Fail(400, "invalid", "갑니다 또는 못 갑니다로 답해 주세요.")
    return a
}

/** POST /api/callouts/{id}/respond {answer: coming|not_coming} */
internal fun StubServer.respond(r: Req, id: Long): Any {
    val me = person(r)
    val c = callout(me, id)
    val a = c.answerOf(me.id) ?: throw Fail(403, "forbidden", "이 소집을 받은 사람이 아니에요.")
    val answer = answerIn(r.body)
    a.status = answer; a.proxy = false; a.answeredAt = nowIso()
    if (a.seenAt == null) a.seenAt = a.answeredAt
    boardChanged(c.siteId)
    return calloutJson(c, me.id)
}

/** POST /api/callouts/{id}/seen: sent -> seen only */
internal fun StubServer.seen(r: Req, id: Long): Any {
    val me = person(r)
    val c = callout(me, id)
    val a = c.answerOf(me.id) ?: throw Fail(403, "forbidden", "이 소집을 받은 사람이 아니에요.")
    if (a.status == "sent") {
        a.status = "seen"; a.seenAt = nowIso()
        boardChanged(c.siteId)
    }
    return calloutJson(c, me.id)
}

/** POST /api/callouts/{id}/proxy {personId, answer}: the foreman records an answer got by phone. */
internal fun StubServer.proxyAnswer(r: Req, id: Long): Any {
    val me = person(r)
    foreman(me)
    val c = callout(me, id)
    val pid = r.body.optLong("personId")
    val a = c.answerOf(pid) ?: throw Fail(404, "not_found", "이 소집을 받은 사람이 아니에요.")
    a.status = answerIn(r.body); a.proxy = true; a.answeredAt = nowIso()
    // No callout.update to the person: the app rings the alarm again for any update not closed.
    boardChanged(c.siteId)
    return calloutJson(c, pid)
}

/** POST /api/callouts/{id}/realert -> {realerted}: alerts again everyone who has not answered. */
internal fun StubServer.realert(r: Req, id: Long): Any {
    val me = person(r)
    foreman(me)
    val c = callout(me, id)
    val ids = c.answers.filter { it.status == "sent" || it.status == "seen" }.map { it.personId }
    tellRecipients(c, "callout.update", ids, "realert" to true)
    return obj("realerted" to ids.size)
}

/** POST /api/callouts/{id}/close */
internal fun StubServer.closeCallout(r: Req, id: Long): Any {
    val me = person(r)
    foreman(me)
    val c = callout(me, id)
    c.closedAt = nowIso()
    tellRecipients(c, "callout.update", c.answers.map { it.personId }, "closed" to true)
    boardChanged(c.siteId)
    return obj("id" to c.id, "closed" to true)
}
