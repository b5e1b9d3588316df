/*
 * Drives a screen that reads, writes and erases a card's EEPROM through BleManager, using JSON
 * commands and replies parsed into EepromData. DETECT connects with the T_NUMBER stored by
 * NfcManager and then reads; READ, WRITE and ERASE require that connection to be open already.
 * Every operation follows the same pattern: disable the buttons, run the BLE call on
 * Dispatchers.IO inside lifecycleScope, update the form and status, then re-enable the buttons in
 * a finally block. currentEepromData, the card-type lock and writeEnabledBeforeBusy together
 * decide whether Write is enabled once an operation ends. WRITE erases, writes, then reads back
 * and compares against the form.
 */
package com.tallevo.android.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tallevo.android.R
import com.tallevo.android.ble.BleManager
import com.tallevo.android.data.EepromData
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.stats.PwBeCollector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * EEPROM FLASH screen.
 *
 * Rules:
 * - DETECT: read the EEPROM, lock the card type.
 * - WRITE: needs a BLE connection; erases first, then writes.
 * - DETECT hard error => [EepromData.userErrorMessage] + Write disabled.
 * - Empty EEPROM => blank form, type unlocked, Write allowed.
 */
class EepromFlashActivity : AppCompatActivity() {

    /**
     * Unknown types fall back to the dock image in updateCardIcon, so types missing from this map
     * still show an icon.
     */
    companion object {
        /** Card photo per type. */
        private val CARD_ICON_MAP = mapOf(
            "PW-DK" to R.drawable.ic_card_dock,
            "PW-SE" to R.drawable.ic_card_solar,
            "PW-BX" to R.drawable.ic_card_power
        )

        /**
         * The single read command, used by DETECT, READ and the verification step after a write;
         * its reply is always parsed with EepromData.fromJson.
         */
        private const val CMD_READ_EEPROM = "{\"cmd\":\"read_eeprom\"}"
    }

    private lateinit var tvDate: TextView
    private lateinit var tvStatus: TextView
    private lateinit var spinnerCardType: Spinner
    private lateinit var ivCardIcon: ImageView
    private lateinit var spinnerVersion: Spinner
    private lateinit var etLabelNumber: EditText
    private lateinit var cardChargerParams: View
    private lateinit var spinnerVoltage: Spinner
    private lateinit var cardSolarParams: View
    private lateinit var spinnerWattage: Spinner
    private lateinit var btnDetect: Button
    private lateinit var btnRead: Button
    private lateinit var btnWrite: Button
    private lateinit var btnErase: Button

    /** EEPROM data of the last read, null before the first read or after an erase. */
    private var currentEepromData: EepromData? = null

    /** True once the card type is locked (EEPROM already contains data). */
    private var isTypeLocked = false

    /** Card type the version spinner currently lists. */
    private var versionListType: String? = null

    /** Write button state saved while an operation keeps the buttons disabled. */
    private var writeEnabledBeforeBusy = false

    /**
     * Runs the setup steps in a fixed order: views first, then adapters, then the initial version
     * list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews, because every findViewById call depends on it.
        setContentView(R.layout.activity_eeprom_flash)

        bindViews()
        setupCardTypeSpinner()
        setupVoltageSpinner()
        setupWattageSpinner()
        setupButtons()
        updateDateDisplay()
        // Builds the version list for the first type before any selection event arrives, so
        // versionListType already matches and the listener's first call does not rebuild it.
        updateVersionSpinner(EepromData.ALL_TYPES[0])
    }

    private fun bindViews() {
        tvDate = findViewById(R.id.tvDate)
        tvStatus = findViewById(R.id.tvStatus)
        spinnerCardType = findViewById(R.id.spinnerCardType)
        ivCardIcon = findViewById(R.id.ivCardIcon)
        spinnerVersion = findViewById(R.id.spinnerVersion)
        etLabelNumber = findViewById(R.id.etLabel)
        cardChargerParams = findViewById(R.id.cardChargerParams)
        spinnerVoltage = findViewById(R.id.spinnerVoltage)
        cardSolarParams = findViewById(R.id.cardSolarParams)
        spinnerWattage = findViewById(R.id.spinnerWattage)
        btnDetect = findViewById(R.id.btnDetect)
        btnRead = findViewById(R.id.btnRead)
        btnWrite = findViewById(R.id.btnWrite)
        btnErase = findViewById(R.id.btnErase)

        // The back button only finishes the activity and does not cancel a running operation.
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    // ─── Spinners ──────────────────────────────────────────────────────────

    private fun setupCardTypeSpinner() {
        // Display names in ALL_TYPES order (falls back to the type code).
        val names = EepromData.ALL_TYPES.map { EepromData.TYPE_DISPLAY_NAMES[it] ?: it }
        // Adapter positions match ALL_TYPES indexes one to one; onItemSelected and
        // getSelectedCardType rely on this to turn a position into a type code.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCardType.adapter = adapter

        // Also fires once the adapter is attached, so the icon and parameter cards are set up for
        // the initial selection without extra calls.
        spinnerCardType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                val type = EepromData.ALL_TYPES[pos]
                updateCardIcon(type)
                updateChargerParamsVisibility(type)
                // When the type changes, rebuilding the version adapter resets the version
                // selection to the first entry of the new list.
                if (type != versionListType) updateVersionSpinner(type)
            }
            // An empty selection leaves the icon, parameter cards and version list unchanged.
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupVoltageSpinner() {
        // Spinner positions index directly into VOLTAGES; populateFields and
        // collectFieldsToEepromData both depend on that mapping.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, EepromData.VOLTAGES)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerVoltage.adapter = adapter
    }

    private fun setupWattageSpinner() {
        // Positions index directly into SOLAR_WATTAGES, on the same terms as the voltage spinner.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, EepromData.SOLAR_WATTAGES)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerWattage.adapter = adapter
    }

    // ─── Buttons ────────────────────────────────────────────────────────────

    private fun setupButtons() {
        // DETECT and READ run straight away, while WRITE and ERASE modify the card and therefore
        // go through confirmThen first.
        btnDetect.setOnClickListener { onDetect() }
        btnRead.setOnClickListener { onRead() }
        btnWrite.setOnClickListener {
            confirmThen("Write", "Do you want to write the data to the EEPROM?") { onWrite() }
        }
        btnErase.setOnClickListener {
            confirmThen("Erase", "⚠️ Do you want to erase the EEPROM?\nAll data will be lost.") { onErase() }
        }
    }

    private fun updateDateDisplay() {
        // Gives the full weekday and month names in French, e.g. a weekday name followed by day,
        // month name and four-digit year; it is set once in onCreate and not refreshed.
        val fmt = SimpleDateFormat("EEEE dd MMMM yyyy", Locale.FRANCE)
        tvDate.text = fmt.format(Date())
    }

    // ─── UI dynamics ────────────────────────────────────────────────────────

    private fun updateCardIcon(type: String) {
        // Any type not in CARD_ICON_MAP, including an unexpected code from the card, shows the
        // dock image.
        val resId = CARD_ICON_MAP[type] ?: R.drawable.ic_card_dock
        ivCardIcon.setImageResource(resId)
    }

    private fun updateChargerParamsVisibility(type: String) {
        // At most one parameter card is visible: voltage for PW-BX, wattage for PW-SE, and neither
        // for PW-DK or any other type.
        cardChargerParams.visibility = if (type == "PW-BX") View.VISIBLE else View.GONE
        cardSolarParams.visibility = if (type == "PW-SE") View.VISIBLE else View.GONE
    }

    private fun updateVersionSpinner(type: String) {
        // A type missing from VERSIONS_PER_TYPE gets a one-entry list, so the version spinner
        // never ends up empty.
        val versions = EepromData.VERSIONS_PER_TYPE[type] ?: listOf("v5.0.0")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, versions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Replacing the adapter resets the selection to index 0, so any version chosen earlier is
        // lost.
        spinnerVersion.adapter = adapter
        versionListType = type
    }

    private fun lockCardType() {
        isTypeLocked = true
        // Disabling the spinner keeps the type shown in step with the data read from the card;
        // only an error, a blank card or a successful erase unlocks it.
        spinnerCardType.isEnabled = false
    }

    private fun unlockCardType() {
        isTypeLocked = false
        spinnerCardType.isEnabled = true
    }

    private fun getSelectedCardType(): String {
        val pos = spinnerCardType.selectedItemPosition
        // selectedItemPosition is -1 when nothing is selected; this case, and any out-of-range
        // index, falls back to PW-DK.
        return if (pos >= 0 && pos < EepromData.ALL_TYPES.size) EepromData.ALL_TYPES[pos] else "PW-DK"
    }

    private fun setSelectedCardType(type: String) {
        val idx = EepromData.ALL_TYPES.indexOf(type)
        // A type not in ALL_TYPES is ignored, and the spinner keeps its current selection.
        if (idx >= 0) spinnerCardType.setSelection(idx)
    }

    /**
     * Ask for confirmation then run [action].
     * OK => action, Cancel => nothing.
     */
    private fun confirmThen(actionLabel: String, message: String, action: () -> Unit) {
        // Passing a null negative listener only dismisses the dialog, so Cancel runs nothing and
        // leaves the buttons as they were.
        AlertDialog.Builder(this)
            .setTitle("⚠️ Confirmation")
            .setMessage(message)
            .setPositiveButton(actionLabel) { _, _ -> action() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ─── EEPROM OPERATIONS ──────────────────────────────────────────────────

    /**
     * DETECT - reads the EEPROM over BLE and locks the card type.
     *
     * The BLE link is established from the stored T_NUMBER (read via [NfcManager]).
     */
    private fun onDetect() {
        // Status and buttons are updated synchronously before the coroutine starts, so a second
        // tap cannot start another operation in the meantime.
        setStatus("Detecting...")
        setButtonsEnabled(false)

        lifecycleScope.launch {
            try {
                // With no T_NUMBER stored, the coroutine exits early; the finally block still
                // re-enables the buttons.
                val tNumber = NfcManager.getStoredTNumber(this@EepromFlashActivity)
                if (tNumber == null) {
                    setStatus("No T_NUMBER stored - scan the NFC tag first", isError = true)
                    return@launch
                }

                setStatus("Connecting to $tNumber...")
                // The IO call returns a Result; return@launch inside onFailure leaves the whole
                // coroutine, and the finally block still runs.
                withContext(Dispatchers.IO) {
                    BleManager.connectToPwBe(tNumber, this@EepromFlashActivity)
                }.onFailure {
                    setStatus("BLE connection failed: ${it.message}", isError = true)
                    return@launch
                }

                setStatus("Connected to $tNumber - reading EEPROM...")
                val responseStr = withContext(Dispatchers.IO) {
                    BleManager.sendCommand(CMD_READ_EEPROM)
                }.getOrElse {
                    setStatus("EEPROM read failed: ${it.message}", isError = true)
                    return@launch
                }

                // A reply that is not valid JSON throws from the JSONObject constructor and ends
                // in the generic catch with an "Error:" status.
                val data = EepromData.fromJson(JSONObject(responseStr))
                // Stored before the branches run, because setButtonsEnabled in finally reads it to
                // decide whether Write stays enabled.
                currentEepromData = data

                when {
                    data.hasError -> {
                        // Read error: write stays disabled.
                        clearFields()
                        unlockCardType()
                        // currentEepromData has hasError set here, so neither re-enable rule in
                        // setButtonsEnabled matches and Write stays disabled after finally.
                        btnWrite.isEnabled = false
                        setStatus(data.userErrorMessage, isError = true)
                    }
                    data.empty -> {
                        // Blank EEPROM: free type choice, empty form, write allowed.
                        unlockCardType()
                        clearFields()
                        btnWrite.isEnabled = true
                        // Applies a fixed grey tint to Write once a read succeeds; nothing in this
                        // class resets the tint.
                        btnWrite.backgroundTintList = ColorStateList.valueOf(0xFF9E9E9E.toInt())
                        setStatus("EEPROM detected - blank. Select a type and fill in the fields.")
                    }
                    else -> {
                        // Readable data: populate and lock the card type.
                        populateFields(data)
                        lockCardType()
                        btnWrite.isEnabled = true
                        btnWrite.backgroundTintList = ColorStateList.valueOf(0xFF9E9E9E.toInt())
                        setStatus("EEPROM detected - data read successfully")
                    }
                }
            } catch (e: Exception) {
                setStatus("Error: ${e.message}", isError = true)
            } finally {
                setButtonsEnabled(true)
            }
        }
    }

    /**
     * READ - re-reads the EEPROM over the current BLE connection.
     * Same parsing as DETECT but assumes a connection already exists.
     */
    private fun onRead() {
        setStatus("Reading EEPROM...")
        setButtonsEnabled(false)

        lifecycleScope.launch {
            try {
                // Checks the existing connection only; unlike DETECT, READ never connects.
                if (!BleManager.isConnected()) {
                    setStatus("Not connected - press DETECT first", isError = true)
                    return@launch
                }

                val responseStr = withContext(Dispatchers.IO) {
                    BleManager.sendCommand(CMD_READ_EEPROM)
                }.getOrElse {
                    setStatus("Read failed: ${it.message}", isError = true)
                    return@launch
                }

                // Parsed and stored exactly as in DETECT, so the finally block applies the same
                // Write rules.
                val data = EepromData.fromJson(JSONObject(responseStr))
                currentEepromData = data

                when {
                    data.hasError -> {
                        clearFields()
                        unlockCardType()
                        btnWrite.isEnabled = false
                        setStatus(data.userErrorMessage, isError = true)
                    }
                    // Unlike DETECT, this branch leaves btnWrite alone; finally enables it when
                    // hasError is false.
                    data.empty -> {
                        unlockCardType()
                        clearFields()
                        setStatus("EEPROM vierge")
                    }
                    else -> {
                        populateFields(data)
                        lockCardType()
                        setStatus("EEPROM read successfully")
                    }
                }
            } catch (e: Exception) {
                setStatus("Read error: ${e.message}", isError = true)
            } finally {
                setButtonsEnabled(true)
            }
        }
    }

    /**
     * WRITE (confirmed) = erase → write → read-back verification.
     *
     * Aborts at the first failing step: if the erase fails, the write is NOT attempted.
     */
    private fun onWrite() {
        setStatus("Writing EEPROM...")
        setButtonsEnabled(false)

        lifecycleScope.launch {
            try {
                // Both checks run before anything is sent, so a missing connection or a bad label
                // leaves the card untouched.
                if (!BleManager.isConnected()) {
                    setStatus("Not connected - press DETECT first", isError = true)
                    return@launch
                }
                // labelFromInput returns null for invalid input, which the status text describes
                // as anything other than 1 to 6 digits; collectFieldsToEepromData calls it again
                // to fill the label.
                if (EepromData.labelFromInput(etLabelNumber.text.toString()) == null) {
                    setStatus("Label: 1 to 6 digits", isError = true)
                    return@launch
                }

                // The form is captured once and used for the erase, the write and the read-back
                // comparison, so edits made during the operation have no effect.
                val newData = collectFieldsToEepromData()

                // Erase first, even on a blank card.
                val eraseResult = withContext(Dispatchers.IO) {
                    // The erase command is built from the new data instead of a default
                    // EepromData, unlike performErase.
                    BleManager.sendCommand(newData.toEraseJson())
                }
                // Erase succeeds only if the call did not fail and its reply has "ok" true;
                // short-circuit evaluation means getOrThrow runs only on a successful Result.
                if (eraseResult.isFailure || !JSONObject(eraseResult.getOrThrow()).optBoolean("ok", false)) {
                    val message = eraseResult.exceptionOrNull()?.message
                        ?: JSONObject(eraseResult.getOrThrow()).optString("error", "unknown")
                    setStatus("Write failed: could not blank the card first ($message)", isError = true)
                    return@launch
                }

                // Drop the collector's ext cache before writing.
                PwBeCollector.expireExtCache(this@EepromFlashActivity)

                // Then write the form data.
                withContext(Dispatchers.IO) {
                    // Only a transport failure is checked here; the write reply body is not
                    // inspected, and the read-back below decides whether the write worked.
                    BleManager.sendCommand(newData.toWriteJson())
                }.onFailure {
                    setStatus("Write failed: ${it.message}", isError = true)
                    return@launch
                }

                // Post-write read-back verification.
                setStatus("Verifying...")

                // A failed read-back is reported apart from a write failure, because the data may
                // already be on the card.
                val verifyResponse = withContext(Dispatchers.IO) {
                    BleManager.sendCommand(CMD_READ_EEPROM)
                }.getOrElse {
                    setStatus("Written, but the check failed: ${it.message} - press Read", isError = true)
                    return@launch
                }

                val verifyData = EepromData.fromJson(JSONObject(verifyResponse))
                // mismatch is null only when the read-back is error-free, not blank, and
                // mismatchIn finds no difference from the written form.
                val mismatch = when {
                    verifyData.hasError -> verifyData.userErrorMessage
                    verifyData.empty -> "the card reads back blank"
                    else -> newData.mismatchIn(verifyData)
                }

                if (mismatch == null) {
                    // Stores the read-back data instead of the form data, so Write is re-enabled
                    // in finally when hasError is false.
                    currentEepromData = verifyData
                    lockCardType()
                    setStatus("EEPROM written and verified")
                } else {
                    // On a mismatch, currentEepromData keeps the result of the previous read, so
                    // the finally block enables Write according to that earlier data.
                    setStatus("Write failed: $mismatch", isError = true)
                }
            } catch (e: Exception) {
                setStatus("Write error: ${e.message}", isError = true)
            } finally {
                setButtonsEnabled(true)
            }
        }
    }

    /**
     * Erase button entry point - always confirmed (see [confirmThen]).
     */
    private fun onErase() = performErase()

    /**
     * On success, currentEepromData becomes null, so the finally block restores Write to its state
     * from before the erase started.
     */
    private fun performErase() {
        setStatus("Erasing EEPROM...")
        setButtonsEnabled(false)

        lifecycleScope.launch {
            try {
                if (!BleManager.isConnected()) {
                    setStatus("Not connected - press DETECT first", isError = true)
                    return@launch
                }

                // Uses a default EepromData to build the erase command, independent of the current
                // form.
                val eraseJson = EepromData().toEraseJson()
                val responseStr = withContext(Dispatchers.IO) {
                    BleManager.sendCommand(eraseJson)
                }.getOrElse {
                    setStatus("Erase failed: ${it.message}", isError = true)
                    return@launch
                }

                val response = JSONObject(responseStr)
                // A missing "ok" field counts as failure, and the reply's "error" text, or
                // "unknown", is shown instead.
                if (response.optBoolean("ok", false)) {
                    PwBeCollector.expireExtCache(this@EepromFlashActivity)
                    currentEepromData = null
                    clearFields()
                    unlockCardType()
                    setStatus("EEPROM erased successfully")
                } else {
                    setStatus("Erase failed: ${response.optString("error", "unknown")}", isError = true)
                }
            } catch (e: Exception) {
                setStatus("Erase error: ${e.message}", isError = true)
            } finally {
                setButtonsEnabled(true)
            }
        }
    }

    // ─── Data mapping ───────────────────────────────────────────────────────

    /** Fill all fields from the EEPROM data. */
    private fun populateFields(data: EepromData) {
        // The version list is rebuilt here directly, so versionListType already matches when the
        // type spinner's listener runs and the listener does not reset the version selected below.
        data.type?.let {
            setSelectedCardType(it)
            if (it in EepromData.ALL_TYPES) updateVersionSpinner(it)
        }
        data.version?.let { version ->
            val typeForVersions = data.type ?: getSelectedCardType()
            // Looks the index up in the same list, with the same fallback, that
            // updateVersionSpinner gives the adapter, so the index points at the right entry.
            val versions = EepromData.VERSIONS_PER_TYPE[typeForVersions] ?: listOf("v5.0.0")
            val idx = versions.indexOf(version)
            if (idx >= 0) spinnerVersion.setSelection(idx)
        }
        // labelNumber() supplies the label text directly, whatever the type.
        etLabelNumber.setText(data.labelNumber())

        // Voltage and wattage are applied whenever present, even when their parameter card is
        // hidden for the selected type; values not in the lists leave the spinner unchanged.
        data.voltage?.let { voltage ->
            val idx = EepromData.VOLTAGES.indexOf(voltage)
            if (idx >= 0) spinnerVoltage.setSelection(idx)
        }
        data.wattage?.let { wattage ->
            val idx = EepromData.SOLAR_WATTAGES.indexOf(wattage)
            if (idx >= 0) spinnerWattage.setSelection(idx)
        }
    }

    /** Reset the form fields. */
    private fun clearFields() {
        // The card type is deliberately left alone, and callers unlock it separately; every other
        // spinner returns to its first entry.
        spinnerVersion.setSelection(0)
        etLabelNumber.setText("")
        spinnerVoltage.setSelection(0)
        spinnerWattage.setSelection(0)
    }

    /** Build an [EepromData] from the current form. */
    private fun collectFieldsToEepromData(): EepromData {
        val type = getSelectedCardType()
        // The date always comes from the device clock at write time in dd/MM/yyyy form, never from
        // the data previously read.
        val today = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date())
        // selectedItem is null when the version list is empty, and the null is passed on as is.
        val version = spinnerVersion.selectedItem?.toString()
        val label = EepromData.labelFromInput(etLabelNumber.text.toString())

        // Voltage is stored only for PW-BX and wattage only for PW-SE; getOrNull makes a -1
        // position produce null instead of throwing.
        return EepromData(
            type = type,
            version = version,
            label = label,
            date = today, // always "today" at write time
            voltage = if (type == "PW-BX") EepromData.VOLTAGES.getOrNull(spinnerVoltage.selectedItemPosition) else null,
            wattage = if (type == "PW-SE") EepromData.SOLAR_WATTAGES.getOrNull(spinnerWattage.selectedItemPosition) else null
        )
    }

    // ─── UI Helpers ─────────────────────────────────────────────────────────

    private fun setStatus(message: String, isError: Boolean = false) {
        // Callers run on the main dispatcher, where runOnUiThread executes immediately, so status
        // updates keep the order in which they are called.
        runOnUiThread {
            tvStatus.text = message
            tvStatus.setTextColor(if (isError) 0xFFFF5722.toInt() else 0xFFAAAAAA.toInt())
        }
    }

    /**
     * Detect, Read and Erase follow the flag directly; Write follows separate rules that depend on
     * the last parsed data.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        runOnUiThread {
            btnDetect.isEnabled = enabled
            btnRead.isEnabled = enabled
            btnErase.isEnabled = enabled
            if (!enabled) {
                // Saves Write's state before it is forced off, so the enable path can restore it
                // when no data is stored.
                writeEnabledBeforeBusy = btnWrite.isEnabled
                btnWrite.isEnabled = false
            }
            // Write is only re-enabled after an error-free read; with no stored data it returns
            // to its earlier state.
            if (enabled && currentEepromData == null) btnWrite.isEnabled = writeEnabledBeforeBusy
            if (enabled && currentEepromData?.hasError == false) btnWrite.isEnabled = true
        }
    }

    /**
     * Only calls the superclass; coroutines in lifecycleScope are cancelled with the lifecycle,
     * and the BLE connection is left as it is.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
