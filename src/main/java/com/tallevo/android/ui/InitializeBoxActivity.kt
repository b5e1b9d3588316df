/*
 * Runs the guided identity setup for an uninitialized box as one screen of three cards, with step
 * state and validation held in a BoxInitFlow instance. Tag reads arrive through NFC reader mode,
 * which is armed only while the flow is on the box or battery step, and the manual forms feed the
 * same flow. Each submission is followed by render and a reader re-check. Step 3 commits the
 * identity through BoxInitialization before the first BLE attempt, then runs pairing or
 * provisioning in lifecycleScope, while the identityCommitted and linkInProgress flags gate
 * cancel, abort and the link buttons.
 */
package com.tallevo.android.ui

import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.tallevo.android.ble.BleManager
import com.tallevo.android.ble.BleProvisioningManager
import com.tallevo.android.databinding.ActivityInitializeBoxBinding
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.nfc.NfcTagParser
import com.tallevo.android.provisioning.BoxInitFlow
import com.tallevo.android.provisioning.BoxInitialization
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.util.KioskModeManager
import com.tallevo.android.util.MasterLogger
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.launch

/**
 * "Initialize box" — the guided first-time identity setup of an uninitialized box.
 *
 * Three steps, in order:
 *  1. box T tag (tag, manual fallback)
 *  2. battery tag (tag, manual fallback)
 *  3. PW-BE link (BLE, existing or virgin PW-BE)
 *
 * The identity is committed right before the first link attempt and can be rolled back
 * until the PW-BE answers. An already initialized box is refused: it has to be
 * deinitialized first.
 */
class InitializeBoxActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInitializeBoxBinding
    /**
     * Holds the current step, the accepted box and battery records and their sources; every
     * handler below reads or advances it, then calls render to mirror it on screen.
     */
    private val flow = BoxInitFlow()

    /**
     * Null on phones without NFC; render then switches both tag steps to manual-only forms and
     * armReaderIfNeeded returns at once.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Tracks whether enableReaderMode is in effect, so repeated arming or disarming from onResume,
     * onPause and step changes has no further effect.
     */
    private var readerArmed = false
    /**
     * Set once BoxInitialization.commitIdentity returns and cleared only by the abort rollback; it
     * makes link retries skip the commit and turns cancel into a rollback offer.
     */
    private var identityCommitted = false
    /**
     * True from the start of a link attempt until its result comes back; while set, cancel, abort
     * and both link buttons are blocked.
     */
    private var linkInProgress = false

    /** Linking mode chosen in step 3. */
    private enum class LinkMode { EXISTING, VIRGIN }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInitializeBoxBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.apply {
            title = "Initialize box"
            setDisplayHomeAsUpEnabled(true)
        }

        // Checked before any listener or reader is set up, so a refused screen has no live
        // handlers; onResume still runs, but with nfcAdapter left null the reader is never armed.
        if (BoxInitialization.isInitialized(this)) {
            refuseAlreadyInitialized()
            return
        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        setupStep1()
        setupStep2()
        setupStep3()
        binding.btnCancel.setOnClickListener { onCancelRequested() }

        // System back goes through the same decision as the Cancel button and the up arrow, so
        // pressing back cannot leave a running link or a committed identity behind.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onCancelRequested()
        })

        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "box_init_started", mapOf("nfc" to (nfcAdapter != null).toString())
        )
        // First render paints all three cards from the fresh flow state.
        render()
    }

    override fun onResume() {
        super.onResume()
        // Restore lock-task mode in case a dialog left it.
        KioskModeManager.restoreLockTaskAfterDialog(this)
        // Reader mode is turned off in onPause, so it is re-armed here whenever the activity comes
        // back while a tag step is active.
        armReaderIfNeeded()
    }

    override fun onPause() {
        super.onPause()
        disarmReader()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar up arrow is handled as a cancel request rather than plain navigation.
        if (item.itemId == android.R.id.home) {
            onCancelRequested()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // ── Already-initialized refusal ───────────────────────────────────────────

    private fun refuseAlreadyInitialized() {
        // Label of the identity already stored, shown so the operator sees what the box currently
        // is.
        val current = BoxInitialization.storedLabel(this)
        MasterLogger.log(
            MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "box_init_refused_already_initialized", mapOf("current" to current)
        )
        // Both OK and dismissing the dialog close the activity; there is no path to continue on an
        // initialized box.
        MaterialAlertDialogBuilder(this)
            .setTitle("Box already initialized")
            .setMessage(
                "This box is initialized as $current.\n\n" +
                "To give it a new identity, deinitialize it first from the " +
                "Box Configuration card, then run Initialize box again."
            )
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    // ── NFC reader mode (only while a tag is expected) ────────────────────────

    private fun tagStepActive(): Boolean =
        flow.step == BoxInitFlow.Step.BOX_IDENTITY || flow.step == BoxInitFlow.Step.BATTERY

    /**
     * Arms reader mode only while a tag is expected and disarms it otherwise, so a tag tapped
     * during step 3 or after completion reaches no handler.
     */
    private fun armReaderIfNeeded() {
        val adapter = nfcAdapter ?: return
        if (!tagStepActive()) {
            disarmReader()
            return
        }
        // Already armed: enableReaderMode is not called a second time.
        if (readerArmed) return
        adapter.enableReaderMode(
            this,
            { tag ->
                val result = NfcManager.readTag(tag)
                // The reader callback does not run on the UI thread, so the parsed result is
                // posted back; results arriving while the activity is finishing are dropped.
                runOnUiThread {
                    if (!isFinishing) onTagRead(result)
                }
            },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V,
            null
        )
        readerArmed = true
    }

    /**
     * Does nothing unless armed, so onPause and step changes can call it unconditionally.
     */
    private fun disarmReader() {
        if (!readerArmed) return
        nfcAdapter?.disableReaderMode(this)
        readerArmed = false
    }

    private fun onTagRead(result: NfcManager.TagReadResult?) {
        // Captured before submission because an accepted tag can advance flow.step; the log entry
        // and the error target must name the step the tag was meant for.
        val stepBefore = flow.step
        // A null read result is passed through as it is; the flow alone decides whether the
        // outcome is Accepted or Rejected.
        when (val outcome = flow.submitTag(result)) {
            is BoxInitFlow.Outcome.Accepted -> {
                MasterLogger.log(
                    MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "box_init_tag_accepted",
                    mapOf("step" to stepBefore.name, "ref" to (result?.let { NfcTagParser.ref(it) } ?: "?"))
                )
                Toast.makeText(
                    this, "✅ ${result?.let { NfcTagParser.ref(it) }}", Toast.LENGTH_SHORT
                ).show()
            }
            is BoxInitFlow.Outcome.Rejected -> {
                // The reason is cut to 80 characters for the log only; the full text goes to the
                // step's result line.
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "box_init_tag_rejected",
                    mapOf("step" to stepBefore.name, "reason" to outcome.reason.take(80))
                )
                showStepError(stepBefore, outcome.reason)
            }
        }
        // render runs for both outcomes; armReaderIfNeeded then releases the reader once the flow
        // is past the battery step.
        render()
        armReaderIfNeeded()
    }

    // ── Step 1 — box T tag ────────────────────────────────────────────────────

    private fun setupStep1() {
        // The housing field offers the HOUSING_VERSIONS presets alongside a custom-entry field.
        PresetDropdown.bind(binding.ddInitHousing, binding.tilInitHousingCustom, HOUSING_VERSIONS)

        // Toggles the manual form; render forces it hidden once a box is accepted and forces it
        // open on phones without NFC.
        binding.btnStep1Manual.setOnClickListener {
            binding.layoutStep1Manual.visibility =
                if (binding.layoutStep1Manual.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        binding.btnStep1Validate.setOnClickListener {
            // Empty fields become empty strings, never null, so checking for blanks is left
            // entirely to the flow.
            val outcome = flow.submitBoxManual(
                tNumber = binding.etInitTNumber.text?.toString().orEmpty(),
                imei = binding.etInitImei.text?.toString().orEmpty(),
                hwVersion = PresetDropdown.value(binding.ddInitHousing, binding.etInitHousingCustom)
            )
            if (outcome is BoxInitFlow.Outcome.Accepted) {
                MasterLogger.log(
                    MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "box_init_manual_box_accepted",
                    mapOf("t_number" to (flow.box?.tNumber ?: "?"))
                )
                render()
                // armReaderIfNeeded re-evaluates the step the flow is now on, keeping or releasing
                // the reader accordingly.
                armReaderIfNeeded()
            } else if (outcome is BoxInitFlow.Outcome.Rejected) {
                showStepError(BoxInitFlow.Step.BOX_IDENTITY, outcome.reason)
            }
        }
    }

    // ── Step 2 — battery tag ──────────────────────────────────────────────────

    private fun setupStep2() {
        // Each battery field has one preset value plus a custom entry.
        PresetDropdown.bind(binding.ddInitBattCapacity, binding.tilInitBattCapacityCustom, listOf("12000"))
        PresetDropdown.bind(binding.ddInitBattVoltage, binding.tilInitBattVoltageCustom, listOf("12.8"))
        PresetDropdown.bind(binding.ddInitBattChemistry, binding.tilInitBattChemistryCustom, listOf("LiFePO4"))

        binding.btnStep2Manual.setOnClickListener {
            binding.layoutStep2Manual.visibility =
                if (binding.layoutStep2Manual.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        binding.btnStep2Validate.setOnClickListener {
            val id = binding.etInitBattId.text?.toString().orEmpty()
            val capacityText = PresetDropdown.value(binding.ddInitBattCapacity, binding.etInitBattCapacityCustom)
            val voltageText = PresetDropdown.value(binding.ddInitBattVoltage, binding.etInitBattVoltageCustom)
            val chemistry = PresetDropdown.value(binding.ddInitBattChemistry, binding.etInitBattChemistryCustom)
            val date = binding.etInitBattDate.text?.toString().orEmpty()

            // Parsing here only checks number format: blank text gives null and is forwarded as an
            // absent value, while non-blank text that does not parse is refused. For example
            // "12000" gives 12000, "" gives null and is forwarded, and "12 000" gives null and is
            // refused.
            val capacity = capacityText.trim().toIntOrNull()
            val voltage = voltageText.trim().toDoubleOrNull()
            if (capacityText.isNotBlank() && capacity == null) {
                showStepError(BoxInitFlow.Step.BATTERY, "Invalid nominal capacity (positive integer, mAh).")
                return@setOnClickListener
            }
            // Same rule for voltage: "12.8" parses to 12.8, while "12,8" does not parse and is
            // refused before the flow sees it.
            if (voltageText.isNotBlank() && voltage == null) {
                showStepError(BoxInitFlow.Step.BATTERY, "Invalid nominal voltage (positive number, V).")
                return@setOnClickListener
            }

            // Any check beyond number format, including the id and the date text, is left to the
            // flow.
            val outcome = flow.submitBatteryManual(id, capacity, voltage, chemistry, date)
            if (outcome is BoxInitFlow.Outcome.Accepted) {
                MasterLogger.log(
                    MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "box_init_manual_battery_accepted",
                    mapOf("battery_id" to (flow.battery?.id ?: "?"))
                )
                render()
                armReaderIfNeeded()
            } else if (outcome is BoxInitFlow.Outcome.Rejected) {
                showStepError(BoxInitFlow.Step.BATTERY, outcome.reason)
            }
        }
    }

    // ── Step 3 — PW-BE link ───────────────────────────────────────────────────

    private fun setupStep3() {
        binding.btnLinkExisting.setOnClickListener {
            // startLink runs from the callback handed to BluetoothGate.whenReady, not directly
            // from the click.
            BluetoothGate.whenReady(this) { startLink(LinkMode.EXISTING) }
        }
        binding.btnLinkVirgin.setOnClickListener {
            BluetoothGate.whenReady(this) { startLink(LinkMode.VIRGIN) }
        }
        // Abort is only visible once an identity is committed and no link runs; confirmAbort
        // rechecks linkInProgress itself.
        binding.btnAbort.setOnClickListener { confirmAbort() }
    }

    private fun startLink(mode: LinkMode) {
        // Each guard returns silently: repeated taps during an exchange, a flow that does not yet
        // allow linking, or a missing box or battery record start nothing.
        if (!flow.canLinkPwBe || linkInProgress) return
        val box = flow.box ?: return
        val battery = flow.battery ?: return

        // Commit the identity once, right before the first link attempt; retries reuse it.
        if (!identityCommitted) {
            try {
                // A missing source falls back to TAG for both records.
                BoxInitialization.commitIdentity(
                    this,
                    box,
                    battery,
                    flow.boxSource ?: BoxInitFlow.Source.TAG,
                    flow.batterySource ?: BoxInitFlow.Source.TAG
                )
                // Set only after the commit returns, so a thrown commit leaves the flag false and
                // the next attempt commits again.
                identityCommitted = true
            } catch (e: IllegalStateException) {
                // The box is already initialized.
                refuseAlreadyInitialized()
                // The refusal dialog finishes the activity, so no link starts for a box that is
                // already initialized.
                return
            }
        }

        // Set before render so the link buttons and Cancel are disabled and the progress bar shows
        // for the whole exchange.
        linkInProgress = true
        setLinkMessage("Preparing…")
        render()

        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "box_init_link_started",
            mapOf("mode" to mode.name.lowercase(), "t_number" to box.tNumber)
        )

        // lifecycleScope dispatches on the main thread and is cancelled when the activity is
        // destroyed, so the result handling below touches views directly.
        lifecycleScope.launch {
            // Progress updates are wrapped in runOnUiThread so they reach the message view
            // whichever thread calls them; stepLabel supplies the title line and msg follows it.
            val onProgress: (BleProvisioningManager.ProvisioningStep, String) -> Unit = { step, msg ->
                runOnUiThread {
                    setLinkMessage("${stepLabel(step)}\n$msg")
                }
            }
            // Both branches yield a Result whose success value is shown as the device id; the
            // virgin path maps its result to the provisioned tNumber.
            val result = when (mode) {
                LinkMode.EXISTING -> BleProvisioningManager.pairExistingDevice(
                    this@InitializeBoxActivity, onProgress
                )
                LinkMode.VIRGIN -> BleProvisioningManager.provisionNewDevice(
                    this@InitializeBoxActivity, onProgress
                ).map { it.tNumber }
            }

            // Cleared before either branch so the following render calls and a Bluetooth retry see
            // no exchange running; otherwise startLink would stop at its own guard.
            linkInProgress = false
            result.fold(
                onSuccess = { deviceId ->
                    flow.markLinked()
                    MasterLogger.log(
                        MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                        TAG, "box_initialized",
                        mapOf(
                            "t_number" to deviceId,
                            "battery_id" to battery.id,
                            "mode" to mode.name.lowercase()
                        )
                    )
                    setLinkMessage(
                        "✅ PW-BE $deviceId answered.\n\n" +
                            "Box initialized: identity, battery and PW-BE link saved.",
                        success = true
                    )
                    render()
                },
                onFailure = { err ->
                    MasterLogger.log(
                        MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                        TAG, "box_init_link_failed",
                        mapOf("mode" to mode.name.lowercase(), "error" to (err.message ?: "unknown"))
                    )
                    if (err is BleManager.BluetoothDisabledException) {
                        // A Bluetooth switch-off mid-exchange gets its own message and a dialog
                        // whose callback restarts the same mode; that retry skips the commit
                        // because identityCommitted is still true.
                        setLinkMessage("Bluetooth was turned off during the exchange.", error = true)
                        render()
                        BluetoothGate.showDisabledDialog(this@InitializeBoxActivity) {
                            startLink(mode)
                        }
                    } else {
                        // Any other failure keeps the identity committed; the message names what
                        // the PW-BE should advertise for the chosen mode, and render now shows
                        // Abort next to the enabled link buttons.
                        setLinkMessage(
                            "❌ PW-BE link failed: ${err.message}\n\n" +
                                "Check that the PW-BE is powered, within BLE range (< 10 m), and " +
                                (if (mode == LinkMode.VIRGIN) "advertising T-0000 (virgin)."
                                 else "advertising ${box.tNumber} (PROD). A virgin PW-BE needs the second button.") +
                                "\n\nRetry, or abort to leave the box uninitialized.",
                            error = true
                        )
                        render()
                    }
                }
            )
        }
    }

    /**
     * Maps each provisioning step to the title line of the link message; the when covers every
     * enum value.
     */
    private fun stepLabel(step: BleProvisioningManager.ProvisioningStep): String = when (step) {
        BleProvisioningManager.ProvisioningStep.SCANNING -> "Scanning"
        BleProvisioningManager.ProvisioningStep.CONNECTED -> "Connected"
        BleProvisioningManager.ProvisioningStep.PROVISIONING -> "Exchanging"
        BleProvisioningManager.ProvisioningStep.RECONNECTING -> "Reconnecting"
        BleProvisioningManager.ProvisioningStep.DONE -> "Done"
        BleProvisioningManager.ProvisioningStep.ERROR -> "Error"
    }

    /**
     * error takes precedence over success when both are set; with neither, the text is gray.
     */
    private fun setLinkMessage(msg: String, error: Boolean = false, success: Boolean = false) {
        binding.tvLinkMessage.text = msg
        binding.tvLinkMessage.setTextColor(
            when {
                error -> getColor(android.R.color.holo_red_dark)
                success -> getColor(android.R.color.holo_green_dark)
                else -> getColor(android.R.color.darker_gray)
            }
        )
    }

    // ── Cancel / abort ────────────────────────────────────────────────────────

    private fun onCancelRequested() {
        // Case order matters: a running link blocks leaving, a finished flow leaves without a
        // prompt, a committed identity needs the rollback dialog, and only then is the uncommitted
        // state considered.
        when {
            linkInProgress ->
                Toast.makeText(this, "Wait for the PW-BE exchange to finish.", Toast.LENGTH_SHORT).show()
            flow.isDone -> finish()
            // The identity is already committed for the link: offer a rollback.
            identityCommitted -> confirmAbort()
            // Still on step 1 means nothing has been accepted, so the screen closes without
            // confirmation.
            flow.step == BoxInitFlow.Step.BOX_IDENTITY -> finish()
            else -> MaterialAlertDialogBuilder(this)
                .setTitle("Cancel initialization?")
                .setMessage("Nothing has been saved. The box stays uninitialized.")
                .setPositiveButton("Cancel initialization") { _, _ -> finish() }
                .setNegativeButton("Keep going", null)
                .show()
        }
    }

    /** Offers to roll back the identity committed for the link; not while a link is running. */
    private fun confirmAbort() {
        // A rollback during an exchange is refused silently; render also hides Abort in that
        // state.
        if (linkInProgress) return
        MaterialAlertDialogBuilder(this)
            .setTitle("Abort initialization?")
            .setMessage(
                "The PW-BE did not answer. Aborting erases the identity saved for the link " +
                    "(${flow.box?.tNumber}): the box stays uninitialized and the three steps " +
                    "must be redone later."
            )
            .setPositiveButton("Abort") { _, _ ->
                BoxInitialization.rollback(this, reason = "pwbe_link_abandoned")
                // Cleared right after the rollback so the flag matches the stored state until
                // finish takes effect.
                identityCommitted = false
                Toast.makeText(this, "Initialization aborted — box left uninitialized.", Toast.LENGTH_LONG)
                    .show()
                finish()
            }
            .setNegativeButton("Keep going", null)
            .show()
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    private fun showStepError(step: BoxInitFlow.Step, reason: String) {
        // Only the two tag steps have a result line; errors for any other step are dropped.
        val target = when (step) {
            BoxInitFlow.Step.BOX_IDENTITY -> binding.tvStep1Result
            BoxInitFlow.Step.BATTERY -> binding.tvStep2Result
            else -> return
        }
        target.visibility = View.VISIBLE
        // The error stays visible until render overwrites it with an accepted record or hides it
        // once the step changes.
        target.text = "❌ $reason"
        target.setTextColor(getColor(android.R.color.holo_red_dark))
    }

    /**
     * Recomputes every visible property from flow state, nfcAdapter and the two flags, so it can
     * be called after any change.
     */
    private fun render() {
        val step = flow.step
        val nfcOk = nfcAdapter != null

        // Step 1 — box T tag
        val box = flow.box
        // styleCard gives done precedence over active, so a completed card keeps its done color.
        styleCard(binding.cardStep1, done = box != null, active = step == BoxInitFlow.Step.BOX_IDENTITY)
        binding.tvStep1Title.text =
            if (box != null) "✅ 1. Box T tag — ${box.tNumber}" else "1. Box T tag"
        binding.tvStep1Hint.text = when {
            box != null -> "Identity read from the ${sourceLabel(flow.boxSource)}."
            nfcOk -> "Tap the box T tag on the back of the phone…"
            else -> "NFC is not available on this phone: enter the identity manually."
        }
        // The result line is written only when a box exists; otherwise any error text from
        // showStepError stays in place.
        if (box != null) {
            binding.tvStep1Result.visibility = View.VISIBLE
            binding.tvStep1Result.text = NfcTagParser.describe(NfcManager.TagReadResult.Box(box))
            binding.tvStep1Result.setTextColor(getColor(android.R.color.holo_green_dark))
        }
        binding.btnStep1Manual.visibility = if (box != null) View.GONE else View.VISIBLE
        // On a phone without NFC the manual form is forced open; with NFC its visibility is left
        // to the toggle button.
        if (box != null) binding.layoutStep1Manual.visibility = View.GONE
        else if (!nfcOk) binding.layoutStep1Manual.visibility = View.VISIBLE  // manual-only device

        // Step 2 — battery
        val battery = flow.battery
        styleCard(binding.cardStep2, done = battery != null, active = step == BoxInitFlow.Step.BATTERY)
        binding.tvStep2Title.text =
            if (battery != null) "✅ 2. Battery tag — ${battery.id}" else "2. Battery tag"
        binding.tvStep2Hint.text = when {
            battery != null -> "Battery read from the ${sourceLabel(flow.batterySource)}."
            box == null -> "Validate the box identity first."
            nfcOk -> "Now tap the battery tag…"
            else -> "NFC is not available on this phone: enter the battery manually."
        }
        if (battery != null) {
            binding.tvStep2Result.visibility = View.VISIBLE
            binding.tvStep2Result.text =
                NfcTagParser.describe(NfcManager.TagReadResult.Battery(battery))
            binding.tvStep2Result.setTextColor(getColor(android.R.color.holo_green_dark))
        } else if (step != BoxInitFlow.Step.BATTERY) {
            // Outside the battery step and without a battery, the result line is hidden, which
            // clears a stale battery error once the step changes.
            binding.tvStep2Result.visibility = View.GONE
        }
        // The step 2 manual toggle exists only while the flow is on the battery step.
        binding.btnStep2Manual.visibility = if (step == BoxInitFlow.Step.BATTERY) View.VISIBLE else View.GONE
        if (step != BoxInitFlow.Step.BATTERY) binding.layoutStep2Manual.visibility = View.GONE
        else if (!nfcOk) binding.layoutStep2Manual.visibility = View.VISIBLE

        // Step 3 — PW-BE link
        styleCard(binding.cardStep3, done = flow.isDone, active = step == BoxInitFlow.Step.PWBE_LINK)
        binding.tvStep3Title.text = if (flow.isDone) "✅ 3. PW-BE link" else "3. PW-BE link"
        binding.tvStep3Hint.text = when {
            flow.isDone -> "Done. The box is initialized."
            step == BoxInitFlow.Step.PWBE_LINK ->
                "Ask the PW-BE to answer over BLE. Nothing is final until it does."
            else -> "Validate the box identity and the battery first."
        }
        // The passkey derived from the IMEI is left-padded to six digits, so a derived value of
        // 4821 is shown as 004821.
        if (box != null && battery != null) {
            val passkey = DeviceProvisioningManager.derivePasskey(box.imei)
                .toString().padStart(6, '0')
            binding.tvStep3Identity.visibility = View.VISIBLE
            binding.tvStep3Identity.text =
                "${box.tNumber} · IMEI ${box.imei}\nBLE passkey $passkey · battery ${battery.id}"
            binding.btnLinkExisting.text = "Connect to PW-BE ${box.tNumber}"
        } else {
            binding.tvStep3Identity.visibility = View.GONE
        }
        // Link buttons are enabled only on the link step with no exchange running; after success
        // they are hidden as well.
        val linkActions = step == BoxInitFlow.Step.PWBE_LINK && !linkInProgress
        binding.btnLinkExisting.isEnabled = linkActions
        binding.btnLinkVirgin.isEnabled = linkActions
        binding.btnLinkExisting.visibility = if (flow.isDone) View.GONE else View.VISIBLE
        binding.btnLinkVirgin.visibility = if (flow.isDone) View.GONE else View.VISIBLE
        binding.progressLink.visibility = if (linkInProgress) View.VISIBLE else View.GONE
        // Abort is shown only between a committed identity and a successful link, and never during
        // an exchange.
        binding.btnAbort.visibility =
            if (identityCommitted && !linkInProgress && !flow.isDone) View.VISIBLE else View.GONE

        binding.btnCancel.text = if (flow.isDone) "Done" else "Cancel"
        // Cancel reads Done after success and is disabled while a link runs, matching the first
        // case of onCancelRequested.
        binding.btnCancel.isEnabled = !linkInProgress
    }

    /**
     * A null source is labelled as tag, matching the TAG fallback used when the identity is
     * committed.
     */
    private fun sourceLabel(source: BoxInitFlow.Source?): String = when (source) {
        BoxInitFlow.Source.MANUAL -> "manual entry"
        else -> "tag"
    }

    private fun styleCard(card: MaterialCardView, done: Boolean, active: Boolean) {
        card.strokeColor = when {
            done -> COLOR_DONE
            active -> COLOR_ACTIVE
            else -> COLOR_PENDING
        }
        // Cards that are neither done nor active are dimmed to 55% opacity.
        card.alpha = if (done || active) 1f else 0.55f
    }

    companion object {
        private const val TAG = "InitializeBoxActivity"
        /**
         * Opaque ARGB colors, converted to Int for the card stroke color.
         */
        private const val COLOR_DONE = 0xFF4CAF50.toInt()
        private const val COLOR_ACTIVE = 0xFF1E88E5.toInt()
        private const val COLOR_PENDING = 0xFFDADCE0.toInt()

        /**
         * Preset housing versions offered in the step 1 dropdown.
         */
        private val HOUSING_VERSIONS = listOf("1.0.0")
    }
}
