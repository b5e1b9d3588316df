package com.tallevo.android.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.tallevo.android.util.KioskModeManager
import com.tallevo.android.util.MasterLogger

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * BluetoothGate
 *
 * Ensures Bluetooth is enabled before a screen performs an action that
 * needs it, and shows a dialog offering to turn it on otherwise.
 *
 * Behavior:
 *
 *   1. A "Bluetooth is off" dialog first tries to enable it DIRECTLY
 *      (BluetoothAdapter.enable()) and waits for the adapter to come on.
 *   2. If direct enabling isn't possible or doesn't finish in time, it
 *      falls back to opening the system Bluetooth settings screen, after
 *      widening the kiosk lock-task via KioskModeManager.
 *   3. Each attempt is logged via MasterLogger (bt_disabled /
 *      bt_direct_enable_denied / bt_direct_enable_started /
 *      bt_direct_enable_ok / bt_direct_enable_timeout /
 *      bt_settings_open_failed).
 */
object BluetoothGate {

    private const val TAG = "BluetoothGate"

    /** How long to poll for the adapter to actually become enabled after
     *  a direct enable() request. */
    private const val BT_ENABLE_TIMEOUT_MS = 10_000L

    /** The device's Bluetooth adapter, or null if there is none. */
    internal fun adapterOf(activity: AppCompatActivity): BluetoothAdapter? =
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Gate [action] on Bluetooth being enabled: runs it when already on, or
     * shows the enable dialog first.
     */
    fun whenReady(activity: AppCompatActivity, action: () -> Unit) {
        val adapter = adapterOf(activity)
        // A missing adapter (no Bluetooth hardware) also falls through to the dialog; [action]
        // runs immediately only when an adapter exists and is already on.
        if (adapter != null && adapter.isEnabled) {
            action()
            return
        }
        MasterLogger.log(
            level = MasterLogger.Level.WARN,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = TAG,
            message = "bt_disabled",
            metadata = mapOf(
                "adapter_present" to (adapter != null).toString(),
                "screen" to activity.javaClass.simpleName
            )
        )
        // The action is handed to the dialog and runs only after a successful direct enable; on
        // Cancel or the settings fallback it never runs.
        showDisabledDialog(activity, retryAction = action)
    }

    /**
     * Show the "Bluetooth is off" dialog. [retryAction] runs once the direct
     * enable succeeds.
     */
    fun showDisabledDialog(activity: AppCompatActivity, retryAction: (() -> Unit)? = null) {
        AlertDialog.Builder(activity)
            .setTitle("Bluetooth is turned off")
            .setMessage(
                "Bluetooth must be enabled to talk to the PW-BE.\n\n" +
                    "The box will try to switch it ON directly; if that is " +
                    "not possible, the system Bluetooth settings will open " +
                    "instead."
            )
            .setPositiveButton("Turn on Bluetooth") { _, _ ->
                enableDirect(activity, retryAction)
            }
            .setNegativeButton("Cancel", null)
            .setCancelable(true)
            .show()
    }

    /**
     * Ask the OS to enable Bluetooth directly. Falls back to opening the
     * system Bluetooth settings screen when direct enabling isn't permitted.
     * Each attempt is logged: bt_direct_enable_started, then either
     * bt_direct_enable_ok (enabled in time; [retryAction] runs) or
     * bt_direct_enable_timeout (never came on; falls back to settings).
     */
    private fun enableDirect(activity: AppCompatActivity, retryAction: (() -> Unit)?) {
        // A SecurityException falls back to the settings screen instead of
        // crashing the app.
        val enabled = try {
            // A null adapter and a false return from enable() both count as "not started" and lead
            // straight to the settings screen.
            adapterOf(activity)?.enable() == true
        } catch (e: SecurityException) {
            MasterLogger.log(
                level = MasterLogger.Level.WARN,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = TAG,
                message = "bt_direct_enable_denied",
                metadata = mapOf("error" to (e.message ?: "unknown"))
            )
            false
        }

        // No state change is coming, so polling would only wait out the full timeout.
        if (!enabled) {
            openSettingsOverKiosk(activity)
            return
        }

        MasterLogger.log(
            level = MasterLogger.Level.INFO,
            component = MasterLogger.Component.SYSTEM_HEALTH,
            operation = TAG,
            message = "bt_direct_enable_started",
            metadata = emptyMap()
        )
        // lifecycleScope cancels this polling when the activity is destroyed, so neither the retry
        // nor the settings fallback runs on a dead activity.
        activity.lifecycleScope.launch {
            // enable() only starts the switch-on, so the adapter is polled every 250 ms, giving at
            // most 10_000 / 250 = 40 checks. A timeout yields null, which the elvis below turns
            // into false.
            val turnedOn = withTimeoutOrNull(BT_ENABLE_TIMEOUT_MS) {
                while (true) {
                    // Re-read on every pass so each check sees the current adapter state.
                    val adapter = adapterOf(activity)
                    if (adapter != null && adapter.isEnabled) return@withTimeoutOrNull true
                    delay(250)
                }
                false
            } ?: false
            if (turnedOn) {
                MasterLogger.log(
                    level = MasterLogger.Level.INFO,
                    component = MasterLogger.Component.SYSTEM_HEALTH,
                    operation = TAG,
                    message = "bt_direct_enable_ok",
                    metadata = emptyMap()
                )
                Toast.makeText(activity, "Bluetooth enabled", Toast.LENGTH_SHORT).show()
                // lifecycleScope runs on the main thread, so the action may touch views directly.
                retryAction?.invoke()
            } else {
                MasterLogger.log(
                    level = MasterLogger.Level.WARN,
                    component = MasterLogger.Component.SYSTEM_HEALTH,
                    operation = TAG,
                    message = "bt_direct_enable_timeout",
                    metadata = emptyMap()
                )
                openSettingsOverKiosk(activity)
            }
        }
    }

    /** Open the system Bluetooth settings screen, over kiosk lock-task. */
    internal fun openSettingsOverKiosk(activity: AppCompatActivity) {
        // Widen lock-task so the settings screen can be shown; it is only
        // restored here if opening the settings screen fails.
        KioskModeManager.widenLockTaskForSystemDialog(activity)

        try {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                // Needed because the settings screen is started in its own task, outside this
                // activity's back stack.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            // Lock-task is narrowed again only on failure; after a successful launch it stays
            // widened.
            KioskModeManager.restoreLockTaskAfterDialog(activity)
            MasterLogger.log(
                level = MasterLogger.Level.ERROR,
                component = MasterLogger.Component.SYSTEM_HEALTH,
                operation = TAG,
                message = "bt_settings_open_failed",
                metadata = mapOf("error" to (e.message ?: "unknown"))
            )
        }
    }
}
