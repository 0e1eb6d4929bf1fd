/*
 * Turns one LocationManager callback into the result of a suspended coroutine; status and provider
 * callbacks do nothing and never resume it.
 */
package kr.dratenor.b2b.ui

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** 첫 위치 한 번만 받아 코루틴을 재개하고 업데이트를 해제한다. */
internal class FreshLocationListener(
    private val lm: LocationManager,
    private val cont: CancellableContinuation<Location?>,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        lm.removeUpdates(this)
        // The isActive check skips resume once the continuation is cancelled or already resumed,
        // so a late extra callback cannot resume it twice.
        if (cont.isActive) cont.resume(location)
    }
    @Deprecated("old API")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
