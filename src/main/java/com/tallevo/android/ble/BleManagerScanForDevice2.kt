package com.tallevo.android.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

/**
 * Waits until the scan session has found the device.
 */
@SuppressLint("MissingPermission")
internal class BleManagerScanForDevice2(
    private val session: BleManager.ScanSession
) {
    /**
     * No timeout here; callers must bound how long this waits.
     */
    suspend operator fun invoke(): BluetoothDevice = session.found.await()
}
