package com.tallevo.android.util

import android.content.Context
import android.os.PowerManager

/**
 * Wakes the screen briefly (hourly tick) so the kiosk screen does not stay off for days.
 */
object ScreenKeepalive {

    private const val TAG = "ScreenKeepalive"
    private const val WAKE_MS = 10_000L

    @Suppress("DEPRECATION")
    fun tick(context: Context, reason: String) {
        val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wasOn = pm.isInteractive
        if (!wasOn) {
            pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "TALLEVO::ScreenKeepalive"
            ).acquire(WAKE_MS)
        }
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "screen_keepalive_tick", mapOf("reason" to reason, "screen_was_on" to wasOn))
    }
}
