/*
 * Reads the /api/chat/rooms array, turned into a list by objects().
 */
package kr.dratenor.b2b.ui

import kr.dratenor.b2b.data.objects
import org.json.JSONObject

internal suspend fun AppVm.fetchRooms(): List<JSONObject> =
    api.arr("/api/chat/rooms").objects()
