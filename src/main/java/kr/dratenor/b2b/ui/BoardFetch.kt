/*
 * Fetches the board for vm.siteId as a nullable JSON object.
 */
package kr.dratenor.b2b.ui

import org.json.JSONObject

/** 현재 현장의 게시판. */
private class BoardFetch(
    private val vm: AppVm,
) {
    suspend fun fetch(): JSONObject? = vm.api.obj("GET", "/api/sites/${vm.siteId}/board")
}

internal suspend fun AppVm.fetchBoard() = BoardFetch(this).fetch()
