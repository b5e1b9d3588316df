/*
 * Reads the whole firmware image into memory, hands it to an MCUmgr FirmwareUpgradeManager over a
 * BLE transport to the given device, and suspends until the upgrade ends. The upgrade callbacks
 * log each step and relay state names and percentages to the optional listener. Completion resumes
 * the coroutine with true, while failure, cancellation or a throwing start() resume it with false.
 * Each of these endings releases the transport and resumes only if the continuation is still
 * active, so the first one to arrive decides the result. Cancelling the coroutine cancels the
 * manager and releases the transport.
 */
package com.tallevo.android.ota

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.tallevo.android.util.MasterLogger
import io.runtime.mcumgr.ble.McuMgrBleTransport
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback
import io.runtime.mcumgr.dfu.FirmwareUpgradeController
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager
import io.runtime.mcumgr.exception.McuMgrException
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.resume

/**
 * Upload une image firmware vers le DUT via MCUmgr (BLE), en mode TEST_ONLY.
 *
 * Le transport BLE est libéré à la fin de l'upload (succès, échec,
 * annulation) ou si la coroutine est annulée.
 */
class PwbeDfuManager(private val context: Context) {

    interface ProgressListener {
        /**
         * Receives 0 to 100 from integer division, or 0 when the reported image size is not
         * positive.
         */
        fun onProgress(percent: Int)
        /**
         * Receives the enum name of the new state, or "UNKNOWN" when the library passes null.
         */
        fun onStateChanged(state: String)
    }

    /**
     * @return true si l'upgrade s'est terminé avec succès, false sinon.
     */
    suspend fun upload(
        device: BluetoothDevice,
        image: File,
        listener: ProgressListener? = null
    ): Boolean = suspendCancellableCoroutine { cont ->
        val bytes = image.readBytes()
        val transport = McuMgrBleTransport(context.applicationContext, device)
        val manager = FirmwareUpgradeManager(transport, object : FirmwareUpgradeCallback {
            override fun onUpgradeStarted(controller: FirmwareUpgradeController) {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "PwbeDfuManager",
                    "dfu_started",
                    mapOf("size" to bytes.size.toString())
                )
            }

            override fun onStateChanged(
                prevState: FirmwareUpgradeManager.State?,
                newState: FirmwareUpgradeManager.State?
            ) {
                // A null new state becomes "UNKNOWN", so the log and the listener always get a
                // non-null string.
                val name = newState?.name ?: "UNKNOWN"
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "PwbeDfuManager",
                    "state",
                    mapOf("state" to name)
                )
                listener?.onStateChanged(name)
            }

            override fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long) {
                // Integer division truncates, e.g. 512 bytes sent of 2048 gives 51200 / 2048 = 25;
                // the size check avoids dividing by zero.
                val pct = if (imageSize > 0) (bytesSent * 100 / imageSize) else 0
                listener?.onProgress(pct)
            }

            override fun onUpgradeCompleted() {
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "PwbeDfuManager",
                    "dfu_completed",
                    emptyMap()
                )
                transport.release()
                // The isActive check means a later ending, or one after the coroutine was
                // cancelled, does not try to resume it a second time.
                if (cont.isActive) cont.resume(true)
            }

            override fun onUpgradeFailed(
                state: FirmwareUpgradeManager.State?,
                error: McuMgrException?
            ) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "PwbeDfuManager",
                    "dfu_failed",
                    mapOf("state" to (state?.name ?: "?"), "error" to (error?.message ?: "?"))
                )
                transport.release()
                if (cont.isActive) cont.resume(false)
            }

            override fun onUpgradeCanceled(state: FirmwareUpgradeManager.State?) {
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "PwbeDfuManager",
                    "dfu_canceled",
                    mapOf("state" to (state?.name ?: "?"))
                )
                transport.release()
                if (cont.isActive) cont.resume(false)
            }
        })

        // Mode and window size are set before start() so this upload runs with them.
        manager.setMode(FirmwareUpgradeManager.Mode.TEST_ONLY)
        // Fenêtre glissante MCUmgr : au plus 2 paquets en vol.
        manager.setWindowUploadCapacity(2)

        try {
            // A synchronous throw here never reaches the callbacks, so the catch below must
            // release the transport and resume with false itself.
            manager.start(bytes)
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                "PwbeDfuManager",
                "start_failed",
                mapOf("error" to e.message.toString())
            )
            transport.release()
            if (cont.isActive) cont.resume(false)
        }

        cont.invokeOnCancellation {
            // Exceptions from cancel() are swallowed so the transport release below still runs.
            try { manager.cancel() } catch (_: Exception) {}
            transport.release()
        }
    }
}
