/*
 * Runs reloadMe first only when withMe is set, then always runs load.
 */
package kr.dratenor.b2b.ui

internal suspend fun AppVm.reloadAndLoad(withMe: Boolean) {
    if (withMe) reloadMe()
    load()
}
