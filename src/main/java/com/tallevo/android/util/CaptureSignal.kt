package com.tallevo.android.util

import android.content.Context
import android.content.Intent

/**
 * Announces a photo taken by the camera: stamps it in the "capture_signal" preferences
 * (time and source) and broadcasts [ACTION_PHOTO_TAKEN] inside the app.
 */
object CaptureSignal {

    const val ACTION_PHOTO_TAKEN = "com.tallevo.android.PHOTO_TAKEN"
    const val EXTRA_SOURCE = "source"

    fun photoTaken(context: Context, sourceName: String) {
        val now = System.currentTimeMillis()
        context.getSharedPreferences("capture_signal", Context.MODE_PRIVATE).edit()
            .putLong("last_photo_ms", now)
            .putString("last_photo_source", sourceName)
            .apply()
        runCatching {
            context.sendBroadcast(
                Intent(ACTION_PHOTO_TAKEN).setPackage(context.packageName).putExtra(EXTRA_SOURCE, sourceName)
            )
        }
    }
}
