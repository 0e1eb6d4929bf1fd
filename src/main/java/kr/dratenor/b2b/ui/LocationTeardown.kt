/*
 * Undoes both registrations made for location-setting tracking when the Compose effect that owns
 * them is disposed, removing the lifecycle observer first.
 */
package kr.dratenor.b2b.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LocationTeardown(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val ctx: Context,
    private val receiver: LocationStateReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Unregistering a receiver that is not registered throws, so any exception is swallowed
        // and dispose still finishes.
        try {
            ctx.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
    }
}
