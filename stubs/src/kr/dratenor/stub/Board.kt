// Part of stubs/: a small in-memory stand-in for the app's backend, for tests and local runs; not
// the product's server. The foreman's board, and the operation log: the draft made from finished
// trips and its submission with the overlap check.
package kr.dratenor.stub

import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun StubServer.foremanOf(r: Req, siteId: Long): Person {
    val me = person(r)
    if (me.role != "foreman") throw Fail(403, "forbidden", "반장만 볼 수 있어요.")
    if (me.siteId != siteId) throw Fail(403, "forbidden", "내 현장이 아니에요.")
    return me
}

private fun StubServer.hasApp(personId: Long) = tokens.any { it.personId == personId }

/*
 * GET /api/sites/{id}/board — the fields ForemanHome reads, exactly:
 * {callout: null | {id, createdAt, createdBy, place, assembleAt, memo, target, targetValue,
 *                   counts:{sent, seen, coming, not_coming},
 *                   people:[{personId, name, phone, status, proxy, hasApp}]},
 *  vehicles: [{vehicleId, fleetNo, kind, driverId, driverName, driverPhone, order: null|{id, orderedAt},
 *              openTrip: null|{id, departAt, state}, tripsToday, calloutStatus: ""|sent|seen|coming|not_coming}],
 *  people: [{personId, name, roleLabel, group, phone, hasApp, attendance: ""|in|out, at}],
 *  pendingLog: number of finished, not yet logged trips}
 * hasApp = a token was ever issued for the person; people leaves out the foreman.
 */
internal fun StubServer.board(r: Req, siteId: Long): Any {
    foremanOf(r, siteId)
    val c = openCallout(siteId)
    val calloutJson = c?.let {
        val counts = obj("sent" to 0, "seen" to 0, "coming" to 0, "not_coming" to 0)
        it.answers.forEach { a -> counts.put(a.status, counts.optInt(a.status) + 1) }
        obj("id" to it.id, "createdAt" to it.createdAt, "createdBy" to it.createdBy, "place" to it.place,
            "assembleAt" to it.assembleAt, "memo" to it.memo, "target" to it.target, "targetValue" to it.targetValue,
            "counts" to counts,
            "people" to arr(it.answers.map { a ->
                val p = people.firstOrNull { p -> p.id == a.personId }
                obj("personId" to a.personId, "name" to p?.name, "phone" to p?.phone, "status" to a.status,
                    "proxy" to a.proxy, "hasApp" to hasApp(a.personId))
            }))
    }
    val day = today()
    val vehiclesJson = arr(vehicles.filter { it.siteId == siteId }.sortedBy { it.fleetNo }.map { v ->
        val d = people.firstOrNull { it.id == v.driverId }
        val o = openOrder(v.id)
        val t = openTripOf(v.id)
        obj("vehicleId" to v.id, "fleetNo" to v.fleetNo, "kind" to v.kind, "driverId" to v.driverId,
            "driverName" to d?.name, "driverPhone" to d?.phone,
            "order" to o?.let { obj("id" to it.id, "orderedAt" to it.orderedAt) },
            "openTrip" to t?.let { obj("id" to it.id, "departAt" to it.departAt, "state" to it.state) },
            "tripsToday" to trips.count { it.vehicleId == v.id && seoulDay(it.departAt) == day },
            "calloutStatus" to (c?.answerOf(v.driverId ?: -1L)?.status ?: ""))
    })
    val peopleJson = arr(people.filter { it.siteId == siteId && it.role != "foreman" }.map { p ->
        val a = lastAttendance(p)
        obj("personId" to p.id, "name" to p.name, "roleLabel" to p.roleLabel, "group" to p.group, "phone" to p.phone,
            "hasApp" to hasApp(p.id), "attendance" to (a?.kind ?: ""), "at" to (a?.at ?: ""))
    })
    return obj("callout" to calloutJson, "vehicles" to vehiclesJson, "people" to peopleJson,
        "pendingLog" to trips.count { it.siteId == siteId && it.arriveAt != null && !it.logged })
}

// ---- log draft ----------------------------------------------------------------------------

private val HM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
private val CATEGORIES = listOf("상시대기", "제설작업(주)", "제설작업(야)", "작업대기(주)", "작업대기(야)")

private fun hm(i: Instant) = i.atZone(SEOUL).toLocalTime().let { String.format(Locale.ROOT, "%02d:%02d", it.hour, it.minute) }

private fun lineJson(l: LogLine) = obj(
    "id" to l.id, "key" to l.key, "vehicleId" to l.vehicleId, "day" to l.day, "category" to l.category,
    "start" to l.start, "end" to l.end, "nextDay" to l.nextDay,
)

/** One draft line per work/standby stretch of a finished trip; a stretch under a minute gives none. */
private fun draftLines(t: Trip): List<JSONObject> {
    val segs = t.segments.sortedBy { Instant.parse(it.at) }
    return segs.indices.mapNotNull { i ->
        val from = Instant.parse(segs[i].at)
        val to = Instant.parse(segs.getOrNull(i + 1)?.at ?: t.arriveAt!!)
        val day = from.atZone(SEOUL).toLocalDate()
        val nextDay = to.atZone(SEOUL).toLocalDate().isAfter(day)
        if (!nextDay && hm(from) == hm(to)) return@mapNotNull null
        val daytime = from.atZone(SEOUL).hour in 6 until 18
        val category = (if (segs[i].kind == "work") "제설작업" else "작업대기") + if (daytime) "(주)" else "(야)"
        obj("key" to "t${t.id}-$i", "day" to day.toString(), "category" to category,
            "start" to hm(from), "end" to hm(to), "nextDay" to nextDay)
    }
}

/** GET /api/sites/{id}/log-draft -> {trips, vehicles:[{vehicleId, fleetNo, kind, driverName, trips, lines}]} */
internal fun StubServer.logDraft(r: Req, siteId: Long): Any {
    foremanOf(r, siteId)
    val finished = trips.filter { it.siteId == siteId && it.arriveAt != null && !it.logged }
        .sortedBy { Instant.parse(it.departAt) }
    val byVehicle = finished.groupBy { it.vehicleId }
    return obj("trips" to finished.size, "vehicles" to arr(byVehicle.map { (vid, ts) ->
        val v = vehicles.firstOrNull { it.id == vid }
        obj("vehicleId" to vid, "fleetNo" to v?.fleetNo, "kind" to v?.kind,
            "driverName" to people.firstOrNull { it.id == ts.first().driverId }?.name,
            "trips" to arr(ts.map { obj("id" to it.id, "departAt" to it.departAt, "arriveAt" to it.arriveAt, "proxy" to it.proxy) }),
            "lines" to arr(ts.flatMap { draftLines(it) }))
    }))
}

/** Minutes since the epoch day 0 of a line's start and end, nextDay counted. */
private fun span(day: String, start: String, end: String, nextDay: Boolean): LongRange {
    val base = LocalDate.parse(day).toEpochDay() * 1440
    fun m(s: String) = s.substring(0, 2).toLong() * 60 + s.substring(3, 5).toLong()
    return (base + m(start)) until (base + m(end) + if (nextDay) 1440 else 0)
}

private fun overlaps(a: LongRange, b: LongRange) = a.first <= b.last && b.first <= a.last

/** POST /api/sites/{id}/log-draft/submit {tripIds, lines, reason, overwrite?, overwriteReason?} -> {trips, replaced} */
internal fun StubServer.submitLog(r: Req, siteId: Long): Any {
    val me = foremanOf(r, siteId)
    val b = r.body
    val ids = b.optJSONArray("tripIds") ?: JSONArray()
    val subTrips = (0 until ids.length()).map { i ->
        val id = ids.optLong(i)
        val t = trips.firstOrNull { it.id == id && it.siteId == siteId } ?: throw Fail(400, "invalid", "없는 운행이 들어 있어요.")
        if (t.arriveAt == null) throw Fail(400, "invalid", "아직 끝나지 않은 운행이 들어 있어요.")
        if (t.logged) throw Fail(409, "logged", "이미 운행일지에 올라간 운행이에요. 초안을 다시 열어 주세요.")
        t
    }.distinct()
    val raw = b.optJSONArray("lines") ?: JSONArray()
    if (subTrips.isEmpty() && raw.length() == 0) throw Fail(400, "invalid", "반영할 운행이 없어요.")
    val incoming = (0 until raw.length()).map { i ->
        val l = raw.optJSONObject(i) ?: throw Fail(400, "invalid", "줄 형식이 맞지 않아요.")
        val v = vehicles.firstOrNull { it.id == l.optLong("vehicleId") && it.siteId == siteId }
            ?: throw Fail(400, "invalid", "차량이 맞지 않는 줄이 있어요.")
        val day = l.text("day"); val start = l.text("start"); val end = l.text("end")
        val nextDay = l.optBoolean("nextDay")
        val what = "${v.fleetNo}호차 ${l.text("category")} $start~$end"
        if (runCatching { LocalDate.parse(day) }.isFailure) throw Fail(400, "invalid", "$what: 날짜가 맞지 않아요.")
        if (l.text("category") !in CATEGORIES) throw Fail(400, "invalid", "$what: 구분이 맞지 않아요.")
        if (!HM.matches(start) || !HM.matches(end)) throw Fail(400, "invalid", "$what: 시각을 0000처럼 넣어 주세요.")
        if (!nextDay && end <= start) throw Fail(400, "invalid", "$what: 종료가 시작보다 빨라요.")
        LogLine(newId(), siteId, v.id, l.text("key").ifBlank { null }, day, l.text("category"), start, end, nextDay,
            subTrips.filter { it.vehicleId == v.id }.map { it.id }, b.text("reason").trim(), nowIso(), me.id)
    }
    val overwrite = b.optBoolean("overwrite")
    val why = b.text("overwriteReason").trim()
    if (overwrite && why.isBlank()) throw Fail(400, "invalid", "덮어쓰는 사유를 넣어 주세요.")
    // Earlier, still standing lines of the same vehicle whose time range meets an incoming line.
    val clashes = incoming.associateWith { n ->
        logLines.filter { o -> !o.deleted && o.vehicleId == n.vehicleId &&
            overlaps(span(o.day, o.start, o.end, o.nextDay), span(n.day, n.start, n.end, n.nextDay)) }
    }.filterValues { it.isNotEmpty() }
    if (clashes.isNotEmpty() && !overwrite) {
        val groups = clashes.entries.groupBy { it.key.vehicleId }.map { (vid, es) ->
            val v = vehicles.first { it.id == vid }
            obj("label" to "${v.fleetNo}호차 ${v.kind}",
                "existing" to arr(es.flatMap { it.value }.distinct().map { lineJson(it) }),
                "incoming" to arr(es.map { lineJson(it.key) }))
        }
        throw Fail(409, "overlap", "운행일지에 이미 적힌 시간과 겹쳐요.", obj("overlaps" to arr(groups)))
    }
    val replaced = clashes.values.flatten().distinct()
    replaced.forEach { it.deleted = true; it.deletedReason = why; it.deletedAt = nowIso() }
    logLines.addAll(incoming)
    subTrips.forEach { it.logged = true }
    push(subTrips.map { it.driverId }.filter { it != me.id }, "trip", JSONObject())
    push(people.filter { it.siteId == siteId && it.role == "foreman" }.map { it.id }, "log.updated", JSONObject())
    boardChanged(siteId)
    return obj("trips" to subTrips.size, "replaced" to replaced.size)
}
