/*
 * Keeps a Compose state in step with the device location switch by reading it again through the
 * stored ctx on every broadcast received.
 */
package kr.dratenor.b2b.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kr.dratenor.b2b.live.LiveService

/** 위치 설정이 바뀌면 화면의 위치 켜짐 상태를 다시 읽는다. */
internal class LocationStateReceiver(
    private val ctx: Context,
    private val locationOn: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        locationOn.value = LiveService.locationEnabled(ctx)
    }
}
