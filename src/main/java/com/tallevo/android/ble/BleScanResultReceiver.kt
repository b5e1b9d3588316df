package com.tallevo.android.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the PendingIntent scan results of [BleManager.scanForDevice]
 * (action `com.tallevo.android.ble.SCAN_RESULT`, not exported) and hands them to
 * [BleManager.onScanBroadcast].
 */
class BleScanResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        BleManager.onScanBroadcast(context, intent)
    }
}
