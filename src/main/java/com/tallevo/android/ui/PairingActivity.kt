package com.tallevo.android.ui

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tallevo.android.ble.BleManager
import com.tallevo.android.ble.BleProvisioningManager
import com.tallevo.android.command.Command
import com.tallevo.android.command.impl.RebootCommand
import com.tallevo.android.databinding.ActivityPairingBinding
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.util.KioskModeManager
import com.tallevo.android.util.MasterLogger
import kotlinx.coroutines.launch

/**
 * PairingActivity — BLE pairing UI for PW-BE
 *
 * Two modes:
 *
 *  Mode 1 — "Pair existing device"
 *    Box already initialized (T number and device id known).
 *    Box establishes a BLE bond with the known PW-BE.
 *
 *  Mode 2 — "Provision new device"
 *    Provisions a virgin PW-BE and reports the T number and firmware
 *    it received.
 *
 * Flow:
 *   PairingActivity → choose mode → status → close
 */
class PairingActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PairingActivity"
    }

    private lateinit var binding: ActivityPairingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPairingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.apply {
            title = "PW-BE Pairing"
            setDisplayHomeAsUpEnabled(true)
        }

        setupModeSelection()

        binding.btnCancel.setOnClickListener { finish() }

        // Reboot escape hatch — reached when the box can no longer scan
        // Bluetooth. Hidden by default, shown only on that error.
        binding.btnRebootBox.setOnClickListener { confirmReboot() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow closes this screen rather than going to a parent activity.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    // ── Mode selection screen ───────────────────────────────────────────────────

    private fun setupModeSelection() {
        val existingT   = NfcManager.getStoredTNumber(this)
        // The stored IMEI stands in when no device id is stored, so either one is enough to enable
        // Mode 1.
        val existingDid = DeviceProvisioningManager.getDeviceId(this)
            ?: NfcManager.getStoredImei(this)

        // Show known device info if already configured
        if (existingT != null && existingDid != null) {
            // The passkey is shown zero-padded to six digits, so a value of 4271 displays as
            // "004271".
            val pk = DeviceProvisioningManager.derivePasskey(existingDid)
            binding.tvKnownDevice.text =
                "PW-BE configured: $existingT\n" +
                "Passkey BLE : ${pk.toString().padStart(6, '0')}"
            binding.btnPairExisting.text = "Connect to $existingT"
            binding.btnPairExisting.isEnabled = true
        } else {
            // Explain exactly what's blocking — the box-side config
            // (T-number and IMEI) must be set via "Initialize box"
            val missing = buildString {
                if (existingDid == null) append("IMEI not configured")
                if (existingT == null) {
                    // The separator goes in only when the IMEI part was written first, so with
                    // both missing the text reads "IMEI not configured · T number unknown (box not
                    // initialized)".
                    if (isNotEmpty()) append(" · ")
                    append("T number unknown (box not initialized)")
                }
            }
            binding.tvKnownDevice.text = "⚠️ $missing"
            // Mode 1 stays disabled until both the T number and a device id are known.
            binding.btnPairExisting.isEnabled = false
        }

        // Mode 1 button — "Pair existing device" requires Bluetooth, so
        // gate it behind the system dialog if BT is off.
        binding.btnPairExisting.setOnClickListener {
            // The pairing starts only once Bluetooth is ready, as decided by BluetoothGate.
            BluetoothGate.whenReady(this) { startPairExisting() }
        }

        // Mode 2 button — "Provision new device" also requires BT.
        binding.btnProvisionVirgin.setOnClickListener {
            BluetoothGate.whenReady(this) { startProvisionNewDevice() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from a Bluetooth system dialog, so lock task
        // mode comes back after the dialog.
        KioskModeManager.restoreLockTaskAfterDialog(this)
    }

    // ── Mode 1: Pair existing device ────────────────────────────────────────────

    private fun startPairExisting() {
        showProgress()
        MasterLogger.log(MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "pair_existing_started", emptyMap())

        // lifecycleScope cancels this coroutine when the activity is destroyed, so no result is
        // applied to a finished screen.
        lifecycleScope.launch {
            // Progress may be reported from any thread, and views may only be changed on the UI
            // thread.
            val result = BleProvisioningManager.pairExistingDevice(this@PairingActivity) { step, msg ->
                runOnUiThread { updateStep(step, msg, maxSteps = 2) }
            }

            runOnUiThread {
                result.fold(
                    onSuccess = { did ->
                        showResult(true,
                            "✅ Pairing successful",
                            "BLE bond established with $did.\n\n" +
                            "La prochaine commande send stat inclura\n" +
                            "the PW-BE data automatically."
                        )
                    },
                    onFailure = { err ->
                        // The box's Bluetooth is OFF — surface the system
                        // dialog rather than a generic BLE error screen.
                        if (err is BleManager.BluetoothDisabledException) {
                            // Goes back to mode selection before the dialog, so a retry starts
                            // from the normal screen and showProgress switches the layouts again.
                            binding.progressBar.visibility = View.GONE
                            binding.layoutProgress.visibility = View.GONE
                            binding.layoutModeSelect.visibility = View.VISIBLE
                            // A retry reruns the whole Mode 1 flow, including its log entry and
                            // progress screen.
                            BluetoothGate.showDisabledDialog(this@PairingActivity) {
                                startPairExisting()
                            }
                        } else if (err.isScanBlocked()) {
                        // Bluetooth scanning is blocked on the box; only a
                        // restart of the box clears it.
                            showScanBlocked()
                        } else {
                            showResult(false,
                                "❌ Pairing failed",
                                "Error: ${err.message}\n\n" +
                                "Check:\n" +
                                "• PW-BE powered on and within BLE range (< 10 m)\n" +
                                "• BLE enabled on this phone\n" +
                                "• Box initialized (T number and IMEI set by Initialize box)"
                            )
                        }
                    }
                )
            }
        }
    }

    // ── Mode 2: Provision new device ────────────────────────────────────────────

    private fun startProvisionNewDevice() {
        showProgress()
        MasterLogger.log(MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "provision_virgin_started", emptyMap())

        // Same lifecycle scoping as Mode 1: leaving the screen cancels the provisioning wait.
        lifecycleScope.launch {
            val result = BleProvisioningManager.provisionNewDevice(this@PairingActivity) { step, msg ->
                runOnUiThread { updateStep(step, msg, maxSteps = 4) }
            }

            runOnUiThread {
                result.fold(
                    onSuccess = { provisioningResult ->
                        showResult(true,
                            "✅ Provisioning successful",
                            "PW-BE provisioned successfully!\n\n" +
                            "T_NUMBER : ${provisioningResult.tNumber}\n" +
                            "Firmware  : ${provisioningResult.fwVersion}\n\n" +
                            "La PW-BE est maintenant en mode PROD."
                        )
                    },
                    onFailure = { err ->
                        // The box's Bluetooth is OFF — surface the system
                        // dialog rather than a generic BLE error screen.
                        if (err is BleManager.BluetoothDisabledException) {
                            binding.progressBar.visibility = View.GONE
                            binding.layoutProgress.visibility = View.GONE
                            binding.layoutModeSelect.visibility = View.VISIBLE
                            // A retry reruns the whole Mode 2 flow from the start.
                            BluetoothGate.showDisabledDialog(this@PairingActivity) {
                                startProvisionNewDevice()
                            }
                        } else if (err.isScanBlocked()) {
                        // Bluetooth scanning is blocked on the box; only a
                        // restart of the box clears it.
                            showScanBlocked()
                        } else {
                            showResult(false,
                                "❌ Provisioning failed",
                                "Error: ${err.message}\n\n" +
                                "Check:\n" +
                                "• PW-BE en mode T-0000 (vierge)\n" +
                                "• BLE enabled\n" +
                                "• Box initialized (T number and IMEI set by Initialize box)"
                            )
                        }
                    }
                )
            }
        }
    }

    // ── UI helpers ──────────────────────────────────────────────────────────────

    private fun showProgress() {
        binding.layoutModeSelect.visibility = View.GONE
        binding.layoutProgress.visibility = View.VISIBLE
        binding.progressBar.visibility = View.VISIBLE
        // Resets the label, since an earlier result screen may have set it to "Done" or "Back".
        binding.btnCancel.text = "Cancel"
        binding.btnCancel.isEnabled = true
        // Only shown on the scan-blocked error — keeps the reboot button
        // from lingering into a later, unrelated result screen.
        binding.btnRebootBox.visibility = View.GONE
    }

    /**
     * True when the Bluetooth scan failed with a ScanBlockedException. Looks
     * through the whole cause chain, since the error may be wrapped.
     */
    private fun Throwable?.isScanBlocked(): Boolean =
        generateSequence(this) { it.cause }
            .any { it is BleManager.ScanBlockedException }

    /**
     * Unrecoverable block: explain it and offer the reboot.
     */
    private fun showScanBlocked() {
        showResult(
            false,
            "❌ Box Bluetooth is blocked",
            "Android refuses every Bluetooth search on this box, so no PW-BE " +
                "can be found. The PW-BE itself is not in question.\n\n" +
                "Restarting the box clears it (about a minute), then pair again."
        )
        // This must come after showResult. showProgress hides the button again, so it appears only
        // on this screen.
        binding.btnRebootBox.visibility = View.VISIBLE
    }

    private fun confirmReboot() {
        AlertDialog.Builder(this)
            .setTitle("Restart the box?")
            .setMessage("The box restarts now and comes back in about a minute.")
            .setPositiveButton("Restart") { _, _ ->
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "pairing_reboot_requested",
                    mapOf("reason" to "ble_scan_blocked")
                )
                // Disabled so a second tap cannot queue another reboot. It is re-enabled only when
                // the reboot fails.
                binding.btnRebootBox.isEnabled = false
                lifecycleScope.launch {
                    val ok = RebootCommand(
                        this@PairingActivity
                    ).execute() == Command.Result.SUCCESS
                    if (!ok) runOnUiThread {
                        // No Device Owner — the reboot cannot run from here.
                        binding.btnRebootBox.isEnabled = true
                        binding.tvStepMessage.text =
                            "The box could not be restarted (Device Owner " +
                            "required). Send the reboot command by SMS."
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The result reuses the step title and message views inside the progress layout, so
     * layoutProgress stays visible.
     */
    private fun showResult(success: Boolean, title: String, message: String) {
        binding.progressBar.visibility = View.GONE
        binding.tvStepTitle.text = title
        binding.tvStepMessage.text = message
        // "Done" and "Back" both run the same listener, which finishes the activity.
        binding.btnCancel.text = if (success) "Done" else "Back"
        binding.btnCancel.isEnabled = true
        MasterLogger.log(
            if (success) MasterLogger.Level.INFO else MasterLogger.Level.ERROR,
            MasterLogger.Component.SYSTEM_HEALTH, TAG,
            if (success) "pairing_ui_success" else "pairing_ui_failed",
            mapOf("title" to title)
        )
    }

    private fun updateStep(step: BleProvisioningManager.ProvisioningStep, message: String, maxSteps: Int) {
        // The labels depend on the flow's step count. With maxSteps = 2, CONNECTED and
        // PROVISIONING both show "2/2" and RECONNECTING shows "...". With maxSteps = 4 they run
        // 2/4, 3/4, 4/4.
        binding.tvStepTitle.text = "Step ${when (step) {
            BleProvisioningManager.ProvisioningStep.SCANNING     -> "1/$maxSteps"
            BleProvisioningManager.ProvisioningStep.CONNECTED    -> "2/$maxSteps"
            BleProvisioningManager.ProvisioningStep.PROVISIONING -> if (maxSteps > 2) "3/$maxSteps" else "2/$maxSteps"
            BleProvisioningManager.ProvisioningStep.RECONNECTING -> if (maxSteps > 2) "4/$maxSteps" else "..."
            BleProvisioningManager.ProvisioningStep.DONE         -> "✅"
            BleProvisioningManager.ProvisioningStep.ERROR        -> "❌"
        }}"

        binding.tvStepMessage.text = message

        MasterLogger.log(MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "pairing_step",
            mapOf("step" to step.name, "message" to message.take(80))
        )
    }
}
