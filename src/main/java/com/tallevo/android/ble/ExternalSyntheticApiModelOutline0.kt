package com.tallevo.android.ble

import android.content.Context
import android.media.MediaRecorder

internal object ExternalSyntheticApiModelOutline0 {
    fun m() {
    }

    /**
     * The MediaRecorder constructor that takes a Context exists only from Android API 31.
     */
    fun m(context: Context): MediaRecorder {
        return MediaRecorder(context)
    }
}
