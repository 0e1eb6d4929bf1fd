/*
 * Issues the current role's data requests through get, awaits them in list order and returns every
 * outcome as a Result. Rooms are requested for both roles. Each successful value is stored in its
 * property, while a failure stays in the returned list and leaves that property unchanged.
 */
package kr.dratenor.b2b.ui

import kotlinx.coroutines.coroutineScope

suspend fun AppVm.loadAll(): List<Result<Any?>> = coroutineScope {
    val rooms = get { fetchRooms() }
    if (isForeman) {
        val boardCall = get { fetchBoard() }
        listOf(
            boardCall.await().onSuccess { board = it },
            rooms.await().onSuccess { takeRooms(it) },
        )
    } else {
        val calloutCall = get { fetchCallout() }
        val attendanceCall = get { fetchAttendance() }
        val openTripCall = get { fetchOpenTrip() }
        val tripsCall = get { fetchTrips() }
        val orderCall = get { fetchOrders() }
        listOf(
            calloutCall.await().onSuccess { callout = it },
            attendanceCall.await().onSuccess { attendance = it },
            openTripCall.await().onSuccess { openTrip = it },
            tripsCall.await().onSuccess { trips = it },
            orderCall.await().onSuccess { order = it },
            rooms.await().onSuccess { takeRooms(it) },
        ).also {
            // Runs only once all six results are awaited and stored, so the attendance check below
            // sees the final outcome.
            if (pending == 0) localTrip = null
            // Index 1 is the attendance result.
            if (it[1].isSuccess) syncGps()
        }
    }
}
