/*
 * Reads the /api/trips/mine array, turned into a list by objects().
 */
package kr.dratenor.b2b.ui

import kr.dratenor.b2b.data.objects
import org.json.JSONObject

internal suspend fun AppVm.fetchTrips(): List<JSONObject> =
    api.arr("/api/trips/mine").objects()
