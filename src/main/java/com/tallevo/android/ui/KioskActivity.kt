package com.tallevo.android.ui

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tallevo.android.R
import com.tallevo.android.service.TallevoService
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.KioskModeManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.hideSystemBarsImmersive

/**
 * Kiosk Activity - fullscreen mode
 *
 * Features:
 * - Shows over the lock screen and hides system bars
 * - Starts TallevoService
 * - Activates lock task mode
 * - Blocks the back button
 */
class KioskActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "KioskActivity"
    }

    /**
     * Steps run in this order. configureWindow and startTallevoService catch their own exceptions,
     * so a failure there does not stop lock task mode from being requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kiosk)
        
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "onCreate",
            "kiosk_activity_created",
            mapOf("status" to "starting", "context" to toString(), "tag" to TAG)
        )

        // Configure window to show over the lock screen
        configureWindow()

        // Hide system bars
        hideSystemBars()

        // Start TallevoService
        startTallevoService()

        // Enable lock task mode
        activateLockTaskMode()
        
        // Logged once every step returns; since the helpers catch their errors, this entry does
        // not confirm each step worked.
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "onCreate",
            "kiosk_mode_active",
            mapOf("status" to "success", "context" to toString(), "tag" to TAG)
        )
    }

    private fun configureWindow() {
        // setShowWhenLocked needs API 27 or later; requestDismissKeyguard needs API 26.
        try {
            // Allow screen to show over lock screen
            setShowWhenLocked(true)

            // Dismiss keyguard
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // With a null callback, success, cancellation or failure of the dismissal is never
            // reported here.
            keyguardManager.requestDismissKeyguard(this, null)
            
            // wake_lock and keep_screen_on are logged as false because this method sets neither.
            MasterLogger.log(
                MasterLogger.Level.DEBUG,
                MasterLogger.Component.SYSTEM_HEALTH,
                "configure_window",
                "window_configured",
                mapOf(
                    "wake_lock" to "false",
                    "keep_screen_on" to "false",
                    "context" to toString(),
                    "tag" to TAG
                )
            )

        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "configure window", e)
        }
    }

    private fun startTallevoService() {
        try {
            val intent = Intent(this, TallevoService::class.java)
            startService(intent)

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "start_tallevo_service",
                "service_started",
                mapOf("status" to "success", "context" to toString(), "tag" to TAG)
            )

        } catch (e: Exception) {
            ExceptionHandler.handle(this, TAG, "start TallevoService", e)
        }
    }

    private fun activateLockTaskMode() {
        KioskModeManager.activateLockTaskMode(this)
    }

    private fun hideSystemBars() {
        hideSystemBarsImmersive()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars can reappear when focus is lost, so they are hidden again each time the
        // window regains focus.
        if (hasFocus) {
            hideSystemBars()
        }
    }

    /**
     * super is not called, so the default handling that would finish the activity never runs.
     */
    override fun onBackPressed() {
        // Disable back button in kiosk mode
        MasterLogger.log(
            MasterLogger.Level.DEBUG,
            MasterLogger.Component.SYSTEM_HEALTH,
            "onBackPressed",
            "back_button_blocked",
            mapOf("status" to "ignored", "context" to toString(), "tag" to TAG)
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "onDestroy",
            "kiosk_activity_destroyed",
            mapOf("note" to "activity_lifecycle_ended", "context" to toString(), "tag" to TAG)
        )
    }
}
