/*
 * Decides for each setup item shown to the user whether it is granted, and gives a hint when
 * access exists but is not good enough. Item supplies localized title and reason text through t,
 * granted checks one item, missing collects every item not granted in enum order, and hint covers
 * approximate-only location and a weakened callout channel.
 */
package kr.dratenor.b2b.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kr.dratenor.b2b.DratenorApp
import kr.dratenor.b2b.i18n.t

/**
 * 권한 상태를 한 곳에서 판단한다.
 *
 * 단순 채널 존재 여부가 아니라 importance(소리 계열)까지 본다.
 */
object Perms {

    enum class Item {
        NOTIFY, LOCATION, BATTERY, FULLSCREEN;

        val title: String
            get() = when (this) {
                NOTIFY -> t("알림")
                LOCATION -> t("정확한 위치")
                BATTERY -> t("배터리 최적화에서 빼기")
                FULLSCREEN -> t("잠금 화면에 알람 띄우기")
            }

        val why: String
            get() = when (this) {
                NOTIFY -> t("비상 소집과 출발 지시가 오면 바로 울려요.")
                LOCATION -> t("출근부터 퇴근까지만 위치를 남겨요. 퇴근하면 멈춰요.")
                BATTERY -> t("폰이 절전 중이어도 소집 알람이 늦지 않게 해요.")
                FULLSCREEN -> t("화면이 꺼져 있어도 소집 알람이 크게 떠요.")
            }
    }

    private fun has(ctx: Context, p: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    /**
     * 소집 채널이 실제로 울리는 상태인가. importance < DEFAULT 거나
     * 소리가 사라졌으면 false — 사용자가 채널을 꺼 놓은 경우를 잡아낸다.
     */
    fun calloutChannelOk(ctx: Context): Boolean {
        // A missing NotificationManager or a channel not yet created counts as fine, so only an
        // existing channel that was weakened fails.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return true
        val ch = nm.getNotificationChannel(DratenorApp.CH_CALLOUT) ?: return true
        // For example, a channel at IMPORTANCE_LOW fails, and so does one at IMPORTANCE_HIGH whose
        // sound was removed.
        return ch.importance >= NotificationManager.IMPORTANCE_DEFAULT && ch.sound != null
    }

    fun notificationsOn(ctx: Context): Boolean {
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false
        // Below Android 13 the POST_NOTIFICATIONS runtime permission does not apply, so only the
        // app-level switch decides.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !has(ctx, Manifest.permission.POST_NOTIFICATIONS))
    }

    /** 대략 위치만 허용된 상태(정확한 위치 꺼짐). */
    fun approximateOnly(ctx: Context): Boolean =
        !has(ctx, Manifest.permission.ACCESS_FINE_LOCATION) &&
            has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun granted(ctx: Context, item: Item): Boolean = when (item) {
        Item.NOTIFY -> notificationsOn(ctx) && calloutChannelOk(ctx)
        Item.LOCATION -> has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        Item.BATTERY ->
            ctx.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(ctx.packageName) == true
        Item.FULLSCREEN ->
            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    }

    /** 허용은 됐지만 쓸 만큼은 아닌 경우의 안내 문구. */
    fun hint(ctx: Context, item: Item): String? = when {
        item == Item.LOCATION && approximateOnly(ctx) ->
            t("지금은 대략적인 위치만 허용돼 있어요. \"정확한 위치\"를 켜 주세요.")
        // Requiring notificationsOn keeps this hint away when notifications are off entirely, a
        // case missing already lists.
        item == Item.NOTIFY && notificationsOn(ctx) && !calloutChannelOk(ctx) ->
            t("비상 소집 알림이 꺼져 있거나 소리가 없어요. 소리를 켜 주세요.")
        else -> null
    }

    fun missing(ctx: Context): List<Item> = Item.entries.filterNot { granted(ctx, it) }
}
