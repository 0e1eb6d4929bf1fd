/*
 * Fetches the attendance records for vm.siteId from the mine endpoint.
 */
package kr.dratenor.b2b.ui

import kr.dratenor.b2b.data.objects
import org.json.JSONObject

/** 현재 현장의 내 근태 목록. */
private class AttendanceFetch(
    private val vm: AppVm,
) {
    /**
     * arr loads the JSON array, and objects() turns it into a List<JSONObject>.
     */
    suspend fun fetch(): List<JSONObject> =
        vm.api
            .arr("/api/attendance/mine?siteId=${vm.siteId}")
            .objects()
}

internal suspend fun AppVm.fetchAttendance() = AttendanceFetch(this).fetch()
