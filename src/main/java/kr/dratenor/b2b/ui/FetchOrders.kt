/*
 * Fetches /api/orders/mine by GET; any non-JSONObject reply becomes null.
 */
package kr.dratenor.b2b.ui

import org.json.JSONObject

internal suspend fun AppVm.fetchOrders(): JSONObject? {
    return api.call("GET", "/api/orders/mine") as? JSONObject
}
