package kr.dratenor.b2b.ui

import org.json.JSONObject

/** 내가 지금 열어 둔 이동 1건(GET /api/trips/mine/open) — 객체가 아니면 null. */
private class OpenTripFetch(
    private val vm: AppVm,
) {
    /**
     * Not scoped to a site, unlike the other fetches here.
     */
    suspend fun fetch(): JSONObject? =
        vm.api.call("GET", "/api/trips/mine/open") as? JSONObject
}

internal suspend fun AppVm.fetchOpenTrip() = OpenTripFetch(this).fetch()
