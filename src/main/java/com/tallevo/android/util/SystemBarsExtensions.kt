/*
 * Two Activity extensions hide the status and navigation bars. On API 30 and later they use the
 * window's insets controller, and on older versions they use systemUiVisibility flags. Each logs a
 * debug event on success and routes any exception to ExceptionHandler instead of throwing. They
 * differ only in the swipe behavior they set: SHOW_BARS_BY_SWIPE with IMMERSIVE, versus
 * SHOW_TRANSIENT_BARS_BY_SWIPE with IMMERSIVE_STICKY.
 */
package com.tallevo.android.util

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

/**
 * Extension functions for Activity to manage system bars visibility.
 * Handles version-specific API differences automatically.
 * 
 * Android 11+ (API 30+): Uses WindowInsetsController
 * Earlier versions: Uses SystemUiVisibility flags
 */

/**
 * Hide system bars; a swipe shows them again.
 */
fun Activity.hideSystemBarsImmersive() {
    try {
        // The API 30 branch lets content extend under the bar area, which the LAYOUT_* flags do on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+) - Use WindowInsetsController
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            // If insetsController is null, nothing is hidden, but the success event below is still
            // logged.
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars())
                // The suppression covers the deprecated behavior constant on the next line.
                @Suppress("DEPRECATION")
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE
            }
        } else {
            // Before Android 11 - Use SystemUiVisibility flags
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        }
        
        // api_level tells which branch ran: 30 or higher means the controller path.
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
            "hideSystemBarsImmersive", "system_bars_hidden",
            mapOf("status" to "success", "api_level" to Build.VERSION.SDK_INT.toString()))
    } catch (e: Exception) {
        // Failures are passed to ExceptionHandler with this activity, so callers never receive an
        // exception from here.
        ExceptionHandler.handle(this, "SystemBarsExtensions", "hide system bars", e)
    }
}

/**
 * Hide system bars for fullscreen; a swipe only reveals them transiently.
 */
fun Activity.hideSystemBarsForFullscreen() {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+) - Use WindowInsetsController
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars())
                // This behavior, with IMMERSIVE_STICKY in the older branch, is the only difference
                // from hideSystemBarsImmersive.
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Before Android 11 - Use SystemUiVisibility flags
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        }
        
        MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH,
            "hideSystemBarsForFullscreen", "system_bars_hidden",
            mapOf("status" to "success", "api_level" to Build.VERSION.SDK_INT.toString()))
    } catch (e: Exception) {
        // The action text differs from the immersive variant, so handled errors show which
        // function failed.
        ExceptionHandler.handle(this, "SystemBarsExtensions", "hide system bars for fullscreen", e)
    }
}
