package com.tallevo.android.service

import android.os.SystemClock

/**
 * Progress beat of the capture in progress (spooled, delivered, video_recording, burst_pacing,
 * …). The capture service's watchdog reads [sinceLastBeatMs] to tell a slow capture from a
 * stuck one.
 */
object CaptureHeartbeat {

    @Volatile var lastStage: String? = null
        private set

    @Volatile private var lastBeatAt = SystemClock.elapsedRealtime()

    fun beat(stage: String) {
        lastStage = stage
        lastBeatAt = SystemClock.elapsedRealtime()
    }

    /** Milliseconds since the last beat (or since the process started). */
    fun sinceLastBeatMs(): Long = SystemClock.elapsedRealtime() - lastBeatAt
}
