package com.tallevo.android.ble

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.Context
import com.tallevo.android.util.MasterLogger
import kotlinx.coroutines.delay

/**
 * Starts a short real scan (300 ms) and reports whether the app's own log shows
 * a scan refusal since the scan was started. Returns false when no scan quota slot
 * is free or startScan throws.
 */
@SuppressLint("MissingPermission")
internal class BleManagerProbeScanRefused2(
    private val context: Context,
    private val scanner: BluetoothLeScanner
) {
    suspend operator fun invoke(): Boolean {
        // False here means no probe ran, not that scanning is allowed.
        if (!BleManager.tryTakeScanQuotaSlot(context)) return false

        // Taken before startScan so a refusal logged during the start call still counts.
        val startedAt = System.currentTimeMillis()
        // Results are ignored; the same instance must be passed to stopScan.
        val callback = object : ScanCallback() {}
        try {
            scanner.startScan(BleManager.pwbeScanFilters(), BleManager.pwbeScanSettings(), callback)
        } catch (e: Exception) {
            return false
        }
        delay(300)
        // Stop errors are swallowed so the log check below still runs.
        try { scanner.stopScan(callback) } catch (e: Exception) { }

        val refused = BleManager.ownLogShowsScanRefusal(startedAt)
        MasterLogger.log(
            if (refused) MasterLogger.Level.ERROR else MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "BleManager",
            "ble_scan_probe",
            mapOf(
                "refused" to refused.toString(),
                "scans_in_window" to BleManager.recentScanCount().toString()
            )
        )
        return refused
    }
}
