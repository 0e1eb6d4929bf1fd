package kr.dratenor.b2b.ui

import org.json.JSONObject

/** 현재 현장의 활성 출동 요청 — 객체가 아니면 null. */
private class ActiveCalloutFetch(
    private val vm: AppVm,
) {
    /**
     * A JSON null or array body also yields null, not an error.
     */
    suspend fun fetch(): JSONObject? =
        vm.api.call("GET", "/api/callouts/active?siteId=${vm.siteId}") as? JSONObject
}

internal suspend fun AppVm.fetchCallout() = ActiveCalloutFetch(this).fetch()
