/*
 * Used as a completion handler: it ignores the cause and stops the listener's updates on any
 * outcome.
 */
package kr.dratenor.b2b.ui

import android.location.LocationManager

/** 코루틴이 취소되면 위치 업데이트 수신을 해제한다. */
internal class RemoveFreshUpdates(
    private val lm: LocationManager,
    private val listener: FreshLocationListener,
) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        lm.removeUpdates(listener)
    }
}
