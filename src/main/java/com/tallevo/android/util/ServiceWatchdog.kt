package com.tallevo.android.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import com.tallevo.android.service.TallevoService

/**
 * Keeps TallevoService alive: while active, checks every 5 minutes that the service is marked
 * running (default pref `service_running`) and starts it again if not. The active state is kept
 * in the default prefs (`watchdog_active`) so it survives a restart.
 */
class ServiceWatchdog private constructor(private val context: Context) {

    companion object {
        private const val TAG = "ServiceWatchdog"
        private const val KEY_ACTIVE = "watchdog_active"
        private const val CHECK_INTERVAL_MS = 5 * 60 * 1000L

        @Volatile
        private var instance: ServiceWatchdog? = null

        fun getInstance(context: Context): ServiceWatchdog =
            instance ?: synchronized(this) {
                instance ?: ServiceWatchdog(context.applicationContext).also { instance = it }
            }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    private val check = object : Runnable {
        override fun run() {
            if (!prefs.getBoolean("service_running", false)) {
                StatisticsTracker.incrementWatchdogReset()
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "service_restarted", mapOf("reason" to "not_running"))
                try {
                    context.startService(Intent(context, TallevoService::class.java))
                } catch (e: Exception) {
                    ExceptionHandler.handle(context, TAG, "restart TallevoService", e)
                }
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    /** Starts the periodic check unless the watchdog was stopped. */
    fun restoreWatchdogState() {
        if (!prefs.getBoolean(KEY_ACTIVE, true)) return
        handler.removeCallbacks(check)
        handler.postDelayed(check, CHECK_INTERVAL_MS)
        prefs.edit().putBoolean(KEY_ACTIVE, true).apply()
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "watchdog_started", mapOf("interval_ms" to CHECK_INTERVAL_MS))
    }

    fun stopWatchdog() {
        handler.removeCallbacks(check)
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "watchdog_stopped", emptyMap())
    }
}
