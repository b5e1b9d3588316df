package com.tallevo.android.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import com.tallevo.android.util.MasterLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The `sendCommand()` transaction of BleManager: writes the JSON command to the CMD
 * characteristic and waits up to 15 s for the assembled response.
 */
internal suspend fun BleManager.sendCommand(jsonCmd: String): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val cmd = BleManager.cmdCharacteristic ?: throw Exception("Not connected or CMD characteristic missing")
        BleManager.commandDeferred = CompletableDeferred()
        BleManager.chunkAssembler.reset()

        val data = jsonCmd.toByteArray(Charsets.UTF_8)
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            "BleManager", "ble_cmd_send", mapOf(
                "cmd" to jsonCmd.take(80),
                "len" to data.size.toString()
        ))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BleManager.gatt?.writeCharacteristic(cmd, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        } else {
            @Suppress("DEPRECATION")
            cmd.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            @Suppress("DEPRECATION")
            cmd.value = data
            BleManager.gatt?.writeCharacteristic(cmd)
        }

        try {
            withTimeout(15_000) {
                BleManager.commandDeferred?.await() ?: throw Exception("commandDeferred null")
            }.also { response ->
                MasterLogger.log(MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "BleManager", "ble_cmd_response", mapOf(
                        "len" to response.length.toString(),
                        "preview" to response.take(80)
                ))
            }
        } catch (e: TimeoutCancellationException) {
            BleManager.commandDeferred = null
            throw BleManager.BleTimeoutException("Timeout 15s - PW-BE did not reply to: $jsonCmd")
        }
    }
}
