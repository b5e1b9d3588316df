/*
 * Runs an NFC workshop screen with three flows: reading a tag on demand, writing a box or battery
 * label to a blank tag, and writing a technician badge. One currentMode value decides who handles
 * the next tag. Each flow's button sets that mode, replaces foreground dispatch with an exclusive
 * enableReaderMode callback, and the callback moves to the UI thread, does the read or write, then
 * restores foreground dispatch and returns to IDLE. A box label needs a prior server fetch that
 * stores the T number together with the IMEI it was fetched for, and the flash step checks both.
 * onPause tears down both dispatch paths and re-enables whatever button the active mode had
 * disabled.
 */
package com.tallevo.android.ui

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tallevo.android.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.tallevo.android.databinding.ActivityNfcManagerBinding
import com.tallevo.android.nfc.BadgeCredential
import com.tallevo.android.nfc.BadgeManager
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.nfc.NfcTagParser
import com.tallevo.android.nfc.NfcWriteManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * NfcManagerActivity — atelier NFC (étiquettes + badge technicien).
 *
 * Trois sections :
 *   1. **Lecture à la demande** — un tag box, un tag batterie ou un badge
 *      technicien est lu sans toucher à l'identité de la box. Le contenu parsé
 *      est affiché à l'écran.
 *   2. **Écriture d'étiquette** — étiquette box (T récupéré du serveur, IMEI,
 *      version housing) ou étiquette batterie (numéro, capacité, tension,
 *      chimie, date de réception), sur un tag vierge.
 *   3. **Badge technicien** — vérification des identifiants puis écriture du
 *      badge sur un support NFC.
 *
 * Le bandeau d'état affiche l'IMEI, le T_NUMBER, la version housing, la passkey
 * BLE et la batterie mémorisés localement.
 */
class NfcManagerActivity : AppCompatActivity() {

    /**
     * TAG is the tag string given to most MasterLogger calls in this class.
     */
    companion object {
        private const val TAG = "NfcManagerActivity"
    }

    /**
     * IDLE sends foreground-dispatched tags to a passive read, and FLASH and FLASH_BATT are also
     * served from onNewIntent. READ and BADGE are handled only by reader-mode callbacks, so
     * onNewIntent ignores tags in those modes.
     */
    private enum class NfcMode { IDLE, READ, FLASH, FLASH_BATT, BADGE }

    /**
     * Assigned in onCreate; touching it before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var binding: ActivityNfcManagerBinding
    /**
     * Null on devices without NFC hardware. Every flow checks it before arming a read or write.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Relaunches this same activity with SINGLE_TOP, so foreground-dispatched tags arrive in
     * onNewIntent instead of creating a new instance. It stays null when there is no adapter.
     */
    private var nfcPendingIntent: PendingIntent? = null
    /**
     * Set by a flow when it arms the reader and reset to IDLE once a tag has been handled or the
     * screen pauses.
     */
    private var currentMode: NfcMode = NfcMode.IDLE

    /** T récupéré du serveur (null tant qu'il n'a pas été récupéré). */
    internal var fetchedTNumber: String? = null

    /** IMEI for which fetchedTNumber was fetched. */
    private var fetchedTImei: String? = null

    /**
     * Format d'une version de housing = x.y.z (chiffres uniquement).
     * Validation partagée par la récupération du T et le flash tag.
     */
    private val VERSION_REGEX = Regex("""^\d+\.\d+\.\d+$""")
    /**
     * Preset entries for the housing-version dropdown. A value typed in the custom field is still
     * checked against VERSION_REGEX before it is used.
     */
    private val HOUSING_VERSIONS = listOf("1.0.0")
    /** Format de la date de réception batterie : yyyy-MM-dd. */
    private val DATE_REGEX = Regex("""^\d{4}-\d{2}-\d{2}$""")
    /**
     * Trims before matching, so " 1.0.0 " passes while "1.0" and "1.0.0-b" fail.
     */
    private fun isValidHousingVersion(v: String): Boolean =
        VERSION_REGEX.matches(v.trim())
    /** Version housing saisie/sélectionnée (preset ou champ libellé libre). */
    private fun housingVersionFromInput(): String =
        PresetDropdown.value(binding.ddHousingVersion, binding.etHousingVersionCustom)

    /**
     * The binding is inflated before anything reads views. The adapter and pending intent are
     * created before the sections are wired, because their click listeners and onResume rely on
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNfcManagerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.apply {
            title = "NFC Manager"
            setDisplayHomeAsUpEnabled(true)
        }

        // Returns null when the device has no NFC hardware.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        nfcPendingIntent = if (nfcAdapter != null) {
            // The PendingIntent must be mutable so the system can add EXTRA_TAG to it when it
            // delivers a tag through foreground dispatch.
            PendingIntent.getActivity(
                this, 0,
                Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        } else null

        // First fill of the status banner. onResume refreshes it again each time the screen
        // returns.
        updateNfcStatusBanner()
        // The three sections only register listeners here. No NFC mode is armed until a button is
        // pressed.
        setupReadSection()
        setupFlashSection()
        setupBadgeSection()

        binding.btnBack.setOnClickListener { finish() }
    }

    /**
     * Passing null filters and tech lists means every discovered tag is routed to this activity
     * while it is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        // Foreground dispatch passif : le prochain tag arrive dans onNewIntent
        // quand aucun enableReaderMode actif n'est armé.
        nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, null, null)
        // Bandeau "Etat NFC actuel" rafraîchi au retour sur l'écran.
        updateNfcStatusBanner()
    }

    /**
     * Foreground dispatch has to be released in onPause. Reader mode is released too, so a flow
     * that is waiting for a tag is abandoned.
     */
    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
        nfcAdapter?.disableReaderMode(this)
        // Re-enables only the button that the interrupted mode had disabled. READ also restores
        // its label.
        when (currentMode) {
            NfcMode.READ -> {
                binding.btnReadNfc.text = "Read NFC tag"
                binding.btnReadNfc.isEnabled = true
            }
            // The box flash button comes back only if a T number is still held, matching the guard
            // in its click listener.
            NfcMode.FLASH -> binding.btnFlashTag.isEnabled = (fetchedTNumber != null)
            NfcMode.FLASH_BATT -> binding.btnFlashBattTag.isEnabled = true
            NfcMode.BADGE -> binding.btnFlashBadge.isEnabled = true
            NfcMode.IDLE -> {}
        }
        // After a pause no tag can reach a write handler until a button arms one again.
        currentMode = NfcMode.IDLE
    }

    /**
     * The action-bar home arrow closes the screen instead of navigating to a parent activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only tags delivered by foreground dispatch come through here. Reader-mode callbacks bypass
     * onNewIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // From API 33 the typed getParcelableExtra overload is used. Older releases fall back to
        // the deprecated untyped call.
        val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        }
        // Intents without a tag extra are ignored.
        if (tag == null) return

        // Routing depends only on currentMode at delivery time. In READ and BADGE the reader
        // callback owns the tag, so a dispatched intent is dropped.
        when (currentMode) {
            NfcMode.FLASH -> handleFlashTag(tag)
            NfcMode.FLASH_BATT -> handleFlashBatteryTag(tag)
            NfcMode.IDLE -> handlePassiveRead(intent)
            else -> {} // READ et BADGE gérés par enableReaderMode.
        }
    }

    // ==================== SECTION 1 : LECTURE À LA DEMANDE ====================

    private fun setupReadSection() {
        // One-shot read. The button shows a waiting label and stays disabled until the reader
        // callback restores it.
        binding.btnReadNfc.setOnClickListener {
            if (nfcAdapter == null) {
                Toast.makeText(this, "NFC not available on this device.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The mode is set before reader mode is armed, so a tag arriving through onNewIntent
            // in the meantime is not handled as a passive read.
            currentMode = NfcMode.READ
            binding.btnReadNfc.text = "Waiting for tag..."
            binding.btnReadNfc.isEnabled = false
            Toast.makeText(this, "Bring the NFC tag close...", Toast.LENGTH_LONG).show()

            // Non-null here because of the early return above.
            val adapter = nfcAdapter!!
            // Foreground dispatch is dropped while reader mode is armed and restored in the
            // callback.
            adapter.disableForegroundDispatch(this)
            // The reader callback runs off the UI thread, so tag I/O happens here and all view
            // updates are posted with runOnUiThread.
            adapter.enableReaderMode(this, { tag: Tag ->
                // L'étiquette box d'abord, puis le badge technicien.
                val result = NfcManager.readTag(tag)
                // A badge read is attempted only when NfcManager.readTag recognises nothing. A box
                // or battery label takes precedence.
                val badge = if (result == null) BadgeManager.read(tag) else null
                // The UID is read for every tag, so even an unrecognised tag shows its carrier
                // UID.
                val uid = BadgeManager.uidHex(tag)
                runOnUiThread {
                    // Reader mode is disabled after the first tag, which makes each button press
                    // read exactly one tag.
                    adapter.disableReaderMode(this)
                    adapter.enableForegroundDispatch(this, nfcPendingIntent, null, null)
                    currentMode = NfcMode.IDLE
                    binding.btnReadNfc.text = "Read NFC tag"
                    binding.btnReadNfc.isEnabled = true
                    // A recognised label is shown. Anything else, including a failed badge read,
                    // goes to displayUnrecognizedTag.
                    when {
                        result != null -> {
                            displayReadResult(result)
                            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                                TAG, "nfc_tag_read_on_demand",
                                mapOf("ref" to NfcTagParser.ref(result)))
                            Toast.makeText(this, "✅ NFC tag read: ${NfcTagParser.ref(result)}", Toast.LENGTH_SHORT).show()
                        }
                        else -> displayUnrecognizedTag(badge, uid)
                    }
                }
            },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_V,
            null)
        }
    }

    /**
     * Reused by both the on-demand and the passive read paths. The appended note tells the user
     * the box's stored identity was not modified.
     */
    private fun displayReadResult(result: NfcManager.TagReadResult) {
        binding.tvReadResult.visibility = View.VISIBLE
        binding.tvReadResult.text = NfcTagParser.describe(result) +
            "\n\n(read only — this box's identity is unchanged)"
        binding.tvReadResult.setTextColor(getColor(android.R.color.holo_green_dark))
    }

    /**
     * Tag ni box ni batterie DVB : on affiche le badge technicien s'il en porte un,
     * sinon un message "non reconnu".
     */
    private fun displayUnrecognizedTag(badge: BadgeCredential.ReadResult?, uid: String) {
        // The result area is made visible in both branches, since it may still be hidden from
        // layout defaults.
        binding.tvReadResult.visibility = View.VISIBLE
        // Only an Ok badge result is shown as a badge. Any other ReadResult, or null, falls
        // through to the not-recognized message.
        if (badge is BadgeCredential.ReadResult.Ok) {
            val p = badge.payload
            // expiresAt is in seconds and is multiplied by 1000 for Date. Zero or negative means
            // no expiry. Locale.US keeps the digits ASCII.
            val validity = if (p.expiresAt <= 0) "no expiry"
                           else "expires " + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(p.expiresAt * 1000))
            binding.tvReadResult.text =
                "TECHNICIAN BADGE\nBadge ID: ${p.badgeId}\nAccount: ${p.username}\nValidity: $validity\nCarrier UID: $uid"
            binding.tvReadResult.setTextColor(getColor(android.R.color.holo_green_dark))
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "nfc_badge_read_on_demand",
                mapOf("badge_id" to p.badgeId, "uid" to uid))
            Toast.makeText(this, "✅ Technician badge: ${p.badgeId}", Toast.LENGTH_SHORT).show()
        } else {
            binding.tvReadResult.text =
                "NFC tag not recognized (neither box tag, battery tag nor technician badge).\nCarrier UID: $uid"
            binding.tvReadResult.setTextColor(getColor(android.R.color.holo_red_dark))
            Toast.makeText(this, "NFC tag not recognized.", Toast.LENGTH_SHORT).show()
        }
    }

    /** onNewIntent en mode IDLE : même lecture passive mais via foreground dispatch (pas de reader mode actif). */
    private fun handlePassiveRead(intent: Intent) {
        // Tags that NfcManager cannot parse are dropped without any message on this path.
        val result = NfcManager.handleNfcIntent(intent) ?: return
        displayReadResult(result)
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "nfc_tag_passive_read",
            mapOf("ref" to NfcTagParser.ref(result)))
        Toast.makeText(this, "✅ NFC tag read: ${NfcTagParser.ref(result)}", Toast.LENGTH_SHORT).show()
    }

    // ==================== SECTION 2 : INITIALISER UNE BOX ====================

    private fun setupFlashSection() {
        // Bascule visuelle entre box et batterie.
        binding.toggleFlashTarget.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // The toggle listener also fires when a button is unchecked. Only the checked event
            // switches which layout is visible.
            val isBatt = checkedId == R.id.btnTargetBatt
            binding.layoutFlashBox.visibility = if (isBatt) View.GONE else View.VISIBLE
            binding.layoutFlashBatt.visibility = if (isBatt) View.VISIBLE else View.GONE
        }
        // Date de réception batterie = aujourd'hui par défaut (overridable).
        binding.etBattDate.setText(
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        // Version housing : liste déroulante de presets (libellé libre si autre).
        PresetDropdown.bind(binding.ddHousingVersion, binding.tilHousingVersionCustom, HOUSING_VERSIONS)
        // The battery dropdowns are bound before the battery flash listener, which reads them.
        setupBatteryDropdowns()
        setupBatteryFlash()
        // --- Flux box ---

        binding.btnFetchTFromServer.setOnClickListener {
            // The fetch only uses the IMEI, but the housing version is validated here too, so a
            // bad value is caught before the server round trip.
            val imei = binding.etImei.text?.toString()?.trim().orEmpty()
            val housingVer = housingVersionFromInput()
            if (!DeviceProvisioningManager.isValidDeviceId(imei)) {
                setFlashStatus("Invalid IMEI format (15 digits required)", error = true)
                return@setOnClickListener
            }
            if (!isValidHousingVersion(housingVer)) {
                setFlashStatus("Invalid housing version - required format: x.y.z (e.g.: 1.1.0)", error = true)
                return@setOnClickListener
            }
            // Disabled until fetchAndShowT re-enables it, whatever the outcome, to prevent
            // overlapping fetches.
            binding.btnFetchTFromServer.isEnabled = false
            setFlashStatus("Fetching from server...", loading = true)

            // lifecycleScope cancels the fetch if the activity is destroyed.
            lifecycleScope.launch {
                fetchAndShowT(imei)
            }
        }

        // Validates the inputs again at click time, because the fields may have changed since the
        // fetch.
        binding.btnFlashTag.setOnClickListener {
            val imei = binding.etImei.text?.toString()?.trim().orEmpty()
            val housingVer = housingVersionFromInput()
            val tNumber = fetchedTNumber
            if (!DeviceProvisioningManager.isValidDeviceId(imei)) {
                setFlashStatus("Invalid IMEI format (15 digits required)", error = true)
                return@setOnClickListener
            }
            if (!isValidHousingVersion(housingVer)) {
                setFlashStatus("Invalid housing version - required format: x.y.z (e.g.: 1.1.0)", error = true)
                return@setOnClickListener
            }
            // Garde de flux : un flash impose un numéro attribué par le serveur.
            // L'utilisateur doit d'abord lancer le fetch (btnFetchTFromServer).
            if (tNumber == null || imei != fetchedTImei) {
                setFlashStatus("Fetch the T from the server first (step 2).", error = true)
                return@setOnClickListener
            }
            if (nfcAdapter == null) {
                setFlashStatus("NFC not available on this device.", error = true)
                return@setOnClickListener
            }
            // The mode is set before reader mode is armed, so a tag delivered through onNewIntent
            // before that also reaches handleFlashTag.
            currentMode = NfcMode.FLASH
            binding.btnFlashTag.isEnabled = false
            setFlashStatus("Bring a blank NFC tag close...")
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "nfc_waiting_for_tag", mapOf("t_number" to tNumber, "imei_len" to imei.length.toString()))

            // Non-null because of the nfcAdapter check above.
            val adapter = nfcAdapter!!
            adapter.disableForegroundDispatch(this)
            // Unlike the read flow, this reader also accepts NFC-F tags.
            adapter.enableReaderMode(this, { tag: Tag ->
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "nfc_tag_detected",
                    mapOf("techs" to tag.techList.joinToString(",")))
                runOnUiThread {
                    try {
                        // handleFlashTag runs on the UI thread. The finally block restores
                        // foreground dispatch even if the write throws.
                        handleFlashTag(tag)
                    } finally {
                        adapter.disableReaderMode(this)
                        adapter.enableForegroundDispatch(this, nfcPendingIntent, null, null)
                    }
                }
            },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
            null)
        }
    }

    /**
     * Reached from the reader callback or from onNewIntent in FLASH mode. It re-reads the fields
     * at tap time, so edits made after arming are what gets written.
     */
    private fun handleFlashTag(tag: Tag) {
        val imei = binding.etImei.text?.toString()?.trim().orEmpty()
        val housingVer = housingVersionFromInput()
        // With no fetched T it returns without changing the mode or the status text.
        val tNumber = fetchedTNumber ?: return
        // If the IMEI was edited after the fetch, the write is refused and the button re-armed.
        // This keeps a T number from being paired with a different IMEI.
        if (imei != fetchedTImei) {
            currentMode = NfcMode.IDLE
            setFlashStatus("Fetch the T from the server first (step 2).", error = true)
            binding.btnFlashTag.isEnabled = true
            return
        }

        // Switching to IDLE before writing makes any further dispatched tag a passive read rather
        // than a second flash.
        currentMode = NfcMode.IDLE
        setFlashStatus("Writing tag...", loading = true)

        // flashTag returns a Result and reports a non-blank tag as TagAlreadyWrittenException.
        val result = NfcWriteManager.flashTag(tag, tNumber, imei, housingVer)
        // Hidden explicitly because setFlashStatus in both branches below is called without
        // loading.
        binding.progressBar.visibility = View.GONE

        // On success the flash button stays disabled, and only a new successful fetch re-enables
        // it. On failure it is re-enabled while a T number is still held.
        result.fold(
            onSuccess = {
                val bleCode = DeviceProvisioningManager.derivePasskey(imei).toString().padStart(6, '0')
                setFlashStatus(
                    "Flash successful!\nT_NUMBER: $tNumber\nIMEI: $imei\nBLE passkey: $bleCode\n\nThis box's identity is unchanged — apply the tag with Initialize box.",
                    success = true
                )
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "nfc_flash_ok",
                    mapOf("t_number" to tNumber, "housing" to housingVer))
            },
            onFailure = { e ->
                if (e is NfcWriteManager.TagAlreadyWrittenException) {
                    // existingPayload is shown so the operator can see what the tag already
                    // carries.
                    setFlashStatus("Tag already written: ${e.existingPayload}\nUse a blank tag.", error = true)
                } else {
                    // Any other failure shows its exception message.
                    setFlashStatus("Flash error: ${e.message}", error = true)
                }
                binding.btnFlashTag.isEnabled = (fetchedTNumber != null)
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "nfc_flash_failed",
                    mapOf("error" to (e.message ?: "unknown")))
            }
        )
    }

    // ==================== SECTION 2bis : ÉTIQUETTE BATTERIE ====================

    private fun setupBatteryDropdowns() {
        // Presets = caractéristiques du type de batterie utilisé
        // (12000 mAh / 12.8 V / LiFePO4), libellé libre si autre.
        PresetDropdown.bind(binding.ddBattCapacity, binding.tilBattCapacityCustom, listOf("12000"))
        PresetDropdown.bind(binding.ddBattVoltage, binding.tilBattVoltageCustom, listOf("12.8"))
        PresetDropdown.bind(binding.ddBattChemistry, binding.tilBattChemistryCustom, listOf("LiFePO4"))
    }

    /** Identifiant batterie dérivé du numéro saisi par le technicien (null si invalide). */
    private fun batteryIdFromInput(): String? =
        NfcTagParser.batteryIdFromNumber(binding.etBattId.text?.toString().orEmpty())

    /**
     * Validates every field before arming, so the handler only has to recheck the basics.
     */
    private fun setupBatteryFlash() {
        binding.btnFlashBattTag.setOnClickListener {
            val batteryId = batteryIdFromInput()
            // toIntOrNull rejects "12 000" and "12000.5", so either one shows the capacity error.
            val capacity = PresetDropdown.value(binding.ddBattCapacity, binding.etBattCapacityCustom).toIntOrNull()
            val voltage = PresetDropdown.value(binding.ddBattVoltage, binding.etBattVoltageCustom).toDoubleOrNull()
            val chemistry = PresetDropdown.value(binding.ddBattChemistry, binding.etBattChemistryCustom)
            val date = binding.etBattDate.text?.toString()?.trim().orEmpty()
            if (batteryId == null) {
                setBattFlashStatus("Invalid battery number (1-8 digits, e.g.: 00000042).", error = true); return@setOnClickListener
            }
            if (capacity == null || capacity <= 0) {
                setBattFlashStatus("Invalid nominal capacity (positive integer, mAh).", error = true); return@setOnClickListener
            }
            if (voltage == null || voltage <= 0.0) {
                setBattFlashStatus("Invalid nominal voltage (positive number, V).", error = true); return@setOnClickListener
            }
            // Empty text and any '|' character in the chemistry are refused.
            if (chemistry.isEmpty() || chemistry.contains('|')) {
                setBattFlashStatus("Invalid chemistry (non-empty, no '|').", error = true); return@setOnClickListener
            }
            // Date facultative (vide = non notée) ; si saisie elle doit être
            // strictement yyyy-MM-dd.
            if (date.isNotEmpty() && !DATE_REGEX.matches(date)) {
                setBattFlashStatus("Invalid reception date - required format: yyyy-MM-dd", error = true); return@setOnClickListener
            }
            if (nfcAdapter == null) {
                setBattFlashStatus("NFC not available on this device.", error = true); return@setOnClickListener
            }
            // The mode is set before reader mode is armed, so onNewIntent routes early dispatched
            // tags to handleFlashBatteryTag as well.
            currentMode = NfcMode.FLASH_BATT
            binding.btnFlashBattTag.isEnabled = false
            setBattFlashStatus("Bring a blank NFC tag close...")
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "nfc_waiting_for_battery_tag", mapOf("battery_id" to batteryId))
            // Non-null because of the nfcAdapter check above.
            val adapter = nfcAdapter!!
            adapter.disableForegroundDispatch(this)
            // Uses the same four tag technologies as the box flash reader.
            adapter.enableReaderMode(this, { tag: Tag ->
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "nfc_tag_detected", mapOf("techs" to tag.techList.joinToString(",")))
                runOnUiThread {
                    try {
                        // The finally block restores foreground dispatch even if the write throws.
                        handleFlashBatteryTag(tag)
                    } finally {
                        adapter.disableReaderMode(this)
                        adapter.enableForegroundDispatch(this, nfcPendingIntent, null, null)
                    }
                }
            },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
            null)
        }
    }

    /**
     * Re-reads the fields at tap time and rechecks only that id, capacity and voltage parse. The
     * fuller checks ran when the button armed the write.
     */
    private fun handleFlashBatteryTag(tag: Tag) {
        val batteryId = batteryIdFromInput()
        val capacity = PresetDropdown.value(binding.ddBattCapacity, binding.etBattCapacityCustom).toIntOrNull()
        val voltage = PresetDropdown.value(binding.ddBattVoltage, binding.etBattVoltageCustom).toDoubleOrNull()
        // If a field became unparseable after arming, the mode is reset and the button re-enabled
        // without touching the tag.
        if (batteryId == null || capacity == null || voltage == null) {
            currentMode = NfcMode.IDLE
            setBattFlashStatus("Invalid battery fields - check them and try again.", error = true)
            binding.btnFlashBattTag.isEnabled = true
            return
        }
        val chemistry = PresetDropdown.value(binding.ddBattChemistry, binding.etBattChemistryCustom)
        val date = binding.etBattDate.text?.toString()?.trim().orEmpty()

        // IDLE before writing, for the same reason as in the box flow: a later dispatched tag
        // becomes a passive read.
        currentMode = NfcMode.IDLE
        setBattFlashStatus("Writing tag...", loading = true)

        // An empty date string is passed through unchanged when the field was left blank.
        val result = NfcWriteManager.flashBatteryTag(tag, batteryId, capacity, voltage, chemistry, date)
        binding.progressBarBatt.visibility = View.GONE
        // Unlike the box flow, the battery button is re-enabled whether the write succeeds or
        // fails.
        binding.btnFlashBattTag.isEnabled = true

        result.fold(
            onSuccess = {
                setBattFlashStatus(
                    "Flash successful!\nBattery ID: $batteryId\nCapacity: $capacity mAh - $voltage V - $chemistry\n\nThis box's battery identity is unchanged — apply the label with Initialize box.",
                    success = true
                )
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "nfc_battery_flash_ok",
                    mapOf("battery_id" to batteryId, "chemistry" to chemistry))
            },
            onFailure = { e ->
                if (e is NfcWriteManager.TagAlreadyWrittenException) {
                    setBattFlashStatus("Tag already written: ${e.existingPayload}\nUse a blank tag.", error = true)
                } else {
                    setBattFlashStatus("Flash error: ${e.message}", error = true)
                }
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "nfc_battery_flash_failed",
                    mapOf("error" to (e.message ?: "unknown")))
            }
        )
    }

    /**
     * The progress bar is visible only while loading, so any other status hides it. error takes
     * precedence over success if both are set.
     */
    private fun setBattFlashStatus(
        msg: String,
        error: Boolean = false,
        success: Boolean = false,
        loading: Boolean = false
    ) {
        binding.progressBarBatt.visibility = if (loading) View.VISIBLE else View.GONE
        binding.tvBattFlashStatus.text = msg
        binding.tvBattFlashStatus.setTextColor(
            when {
                error -> getColor(android.R.color.holo_red_dark)
                success -> getColor(android.R.color.holo_green_dark)
                else -> getColor(android.R.color.darker_gray)
            }
        )
    }

    // ==================== SECTION 3 : BADGE TECHNICIEN ====================

    private fun setupBadgeSection() {
        // Starts a two-step flow: account check first, then a reader armed for one badge write.
        binding.btnFlashBadge.setOnClickListener {
            val username = binding.etBadgeUsername.text?.toString()?.trim().orEmpty()
            // The password is not trimmed, so leading and trailing spaces count.
            val password = binding.etBadgePassword.text?.toString().orEmpty()
            // A blank or non-numeric validity falls back to 180. A zero or negative number is
            // passed on as typed.
            val validity = binding.etBadgeValidity.text?.toString()?.trim()?.toIntOrNull() ?: 180

            if (username.isEmpty() || password.isEmpty()) {
                setBadgeStatus(getString(R.string.badge_missing_fields), error = true)
                return@setOnClickListener
            }
            if (nfcAdapter == null) {
                setBadgeStatus("NFC not available on this device.", error = true)
                return@setOnClickListener
            }
            // Étape 1 : vérifier les identifiants technicien.
            binding.btnFlashBadge.isEnabled = false
            setBadgeStatus(getString(R.string.badge_verifying))
            lifecycleScope.launch {
                // Non-null because of the nfcAdapter check above.
                authenticateBadge(username, password, nfcAdapter!!, validity)
            }
        }
    }

    /**
     * Runs in lifecycleScope on the main thread, so the dialog and view updates here need no
     * thread switch.
     */
    private suspend fun authenticateBadge(
        username: String,
        password: String,
        adapter: NfcAdapter,
        validity: Int
    ) {
        // Vérifie le compte avant d'armer l'écriture du badge ; hors ligne, l'utilisateur
        // peut choisir de continuer quand même.
        val outcome = try {
            // Any exception becomes Unreachable carrying the exception's class name, so network
            // errors lead to the offline dialog and not to a denial.
            AdminAuthManager.authenticate(username, password)
        } catch (e: Exception) { AdminAuthManager.Outcome.Unreachable(e.javaClass.simpleName) }
        // Granted writes the username returned by the server. MfaRequired and the offline path
        // write the username as typed.
        when (outcome) {
            is AdminAuthManager.Outcome.Granted -> armBadgeWriter(adapter, outcome.username, password, validity)
            is AdminAuthManager.Outcome.MfaRequired -> armBadgeWriter(adapter, username, password, validity)
            is AdminAuthManager.Outcome.Denied -> {
                binding.btnFlashBadge.isEnabled = true
                setBadgeStatus(getString(R.string.badge_verify_denied), error = true)
                // Refusals are logged under the SECURITY component with the reason from the
                // outcome.
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SECURITY, "badge_flash", "badge_account_refused", mapOf("user" to username, "reason" to outcome.reason, "tag" to "NfcManagerActivity"))
            }
            is AdminAuthManager.Outcome.Unreachable -> MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.badge_offline_title))
                .setMessage(getString(R.string.badge_offline_message))
                .setPositiveButton(getString(R.string.badge_offline_proceed)) { _, _ ->
                    armBadgeWriter(adapter, username, password, validity)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    binding.btnFlashBadge.isEnabled = true
                    // Cancel and back-dismiss both restore the button and clear the status, so the
                    // flow can be restarted.
                    setBadgeStatus("")
                }
                .setOnCancelListener {
                    binding.btnFlashBadge.isEnabled = true
                    setBadgeStatus("")
                }
                .show()
        }
    }

    /**
     * The offline dialog's button can call this outside the coroutine, so it is a plain function.
     */
    private fun armBadgeWriter(
        adapter: NfcAdapter,
        username: String,
        password: String,
        validity: Int
    ) {
        // BADGE mode makes onNewIntent ignore dispatched tags while the badge reader is armed.
        currentMode = NfcMode.BADGE
        setBadgeStatus(getString(R.string.badge_waiting_tag))
        adapter.disableForegroundDispatch(this)
        // The write happens on the UI thread inside runOnUiThread.
        adapter.enableReaderMode(this, { tag: Tag ->
            runOnUiThread {
                try {
                    // The finally block resets the mode, dispatch and button whether the write
                    // succeeds, fails or throws.
                    handleBadgeTag(tag, username, password, validity)
                } finally {
                    adapter.disableReaderMode(this)
                    adapter.enableForegroundDispatch(this, nfcPendingIntent, null, null)
                    currentMode = NfcMode.IDLE
                    binding.btnFlashBadge.isEnabled = true
                }
            }
        },
        NfcAdapter.FLAG_READER_NFC_A,
        null)
    }

    /**
     * write returns the new badge id on success. The carrier UID is read again for the
     * confirmation message.
     */
    private fun handleBadgeTag(tag: Tag, username: String, password: String, validity: Int) {
        // The password field is cleared only on success. After a failure it is kept so the user
        // can retry.
        BadgeManager.write(tag, username, password, validity).fold(
            onSuccess = { badgeId ->
                // Efface le mot de passe de l'écran après usage.
                binding.etBadgePassword.setText("")
                setBadgeStatus(getString(R.string.badge_written, badgeId, BadgeManager.uidHex(tag)), success = true)
            },
            onFailure = { e ->
                setBadgeStatus(getString(R.string.badge_write_failed, e.message ?: e.javaClass.simpleName), error = true)
            }
        )
    }

    /**
     * Status colour: red for error, green for success, grey otherwise. error takes precedence if
     * both flags are set.
     */
    private fun setBadgeStatus(message: String, error: Boolean = false, success: Boolean = false) {
        binding.tvBadgeStatus.text = message
        binding.tvBadgeStatus.setTextColor(
            when {
                error -> getColor(android.R.color.holo_red_dark)
                success -> getColor(android.R.color.holo_green_dark)
                else -> getColor(android.R.color.darker_gray)
            }
        )
    }

    // ==================== NETWORK ====================

    private suspend fun fetchAndShowT(imei: String) {
        // fetchTFromServer switches to the IO dispatcher. When it returns, the coroutine is back
        // on the main thread.
        val result = fetchTFromServer(imei)

        // Restores the fetch button and hides the spinner before applying the result.
        runOnUiThread {
            binding.progressBar.visibility = android.view.View.GONE
            binding.btnFetchTFromServer.isEnabled = true

            // Success stores the T number together with the IMEI it was fetched for; the flash
            // steps check both. Failure clears the T number, which keeps the flash button
            // disabled.
            result.fold(
                onSuccess = { tNumber ->
                    fetchedTNumber = tNumber
                    fetchedTImei = imei
                    binding.tvFetchedT.text = "T_NUMBER: $tNumber"
                    binding.tvFetchedT.setTextColor(getColor(android.R.color.holo_green_dark))
                    binding.btnFlashTag.isEnabled = true
                    setFlashStatus("T fetched: $tNumber\nYou can now flash the tag.", success = true)
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "NfcManagerActivity",
                        "t_fetched",
                        mapOf("t_number" to tNumber)
                    )
                },
                onFailure = { e ->
                    fetchedTNumber = null
                    binding.tvFetchedT.text = "T_NUMBER: not fetched"
                    binding.tvFetchedT.setTextColor(getColor(android.R.color.darker_gray))
                    binding.btnFlashTag.isEnabled = false
                    setFlashStatus("Error: ${e.message}", error = true)
                }
            )
        }
    }

    /**
     * GET vers `https://<api_host>/dv/dv.php5` avec pgl=Remote/RefreshFile&sFN=Conf.
     * Le serveur renvoie `nIdDevice` ; on pad to 4 digits pour produire `T-xxxx`.
     */
    private suspend fun fetchTFromServer(imei: String): Result<String> = withContext(Dispatchers.IO) {
        // Every exception, including timeouts and HTTP errors, becomes a failed Result whose
        // message is shown in the flash status.
        runCatching {
            // The host comes from the api_host configuration key and uses a built-in default when
            // that key is absent.
            val host = ConfManager.getInstance(this@NfcManagerActivity).get("api_host") ?: "api.vendor.example"
            val dvp = ConfigHelper.getProtocolVersion(this@NfcManagerActivity)
            // Falls back to "unknown" if the version name is null or the package lookup throws.
            val sVer = try {
                packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
            } catch (_: Exception) { "unknown" }
            // ServerUrlBuilder picks the scheme for the host. The IMEI goes into the query string
            // as validated by the caller.
            val url = "${ServerUrlBuilder.schemeFor(host)}://$host/dv/dv.php5?imei=$imei&sVer=$sVer&DVP=$dvp&pgl=Remote/RefreshFile&sFN=Conf"
            // A new client is built for each fetch, with 15-second connect and read timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            // use closes the response. Any non-2xx status throws with the code and message, and a
            // missing body throws as empty.
            val body = client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) throw Exception("Server error: ${response.code} ${response.message}")
                response.body?.string() ?: throw Exception("Empty response from server")
            }
            // A reply without a usable nIdDevice line counts as a failure.
            val nIdDevice = parseNIdDevice(body)
                ?: throw Exception("nIdDevice not found (IMEI unknown from server?)")
            "T-${nIdDevice.trim().padStart(4, '0')}"
        }
    }

    /**
     * Scans the reply line by line and returns the first usable nIdDevice value. For example, "###
     * nIdDevice = 42" yields "42".
     */
    private fun parseNIdDevice(body: String): String? {
        for (line in body.lines()) {
            // An optional leading "###" is removed before the key test.
            val trimmed = line.trim().removePrefix("###").trim()
            // The key test is a case-insensitive prefix match, so any line starting with nIdDevice
            // and containing '=' qualifies.
            if (trimmed.startsWith("nIdDevice", ignoreCase = true) && trimmed.contains("=")) {
                // Only text after the first '=' is kept.
                val value = trimmed.substringAfter("=").trim()
                // An empty value or "0" is skipped and scanning continues. If no line qualifies,
                // the result is null.
                if (value.isNotEmpty() && value != "0") return value
            }
        }
        return null
    }

    // ==================== UI HELPERS ====================

    private fun updateNfcStatusBanner() {
        // Shows locally stored values only. Writing a tag on this screen does not change them.
        val imei = DeviceProvisioningManager.getDeviceId(this)
        val storedT = NfcManager.getStoredTNumber(this)
        val storedHousing = NfcManager.getStoredHousingVersion(this)
        val lines = buildList {
            if (imei != null) add("IMEI : $imei")
            if (storedT != null) add("T_NUMBER : $storedT")
            // A blank stored housing version is left out, just like a null one.
            if (!storedHousing.isNullOrBlank()) add("Housing: $storedHousing")
            // Passkey BLE dérivée de l'IMEI.
            if (imei != null) add("BLE passkey: ${DeviceProvisioningManager.derivePasskey(imei).toString().padStart(6, '0')}")
            // Batterie mémorisée, avec ses caractéristiques connues.
            NfcManager.getStoredBattery(this@NfcManagerActivity)?.let { b ->
                val specs = listOfNotNull(
                    b.nominalCapacityMah?.let { "$it mAh" },
                    b.nominalVoltage?.let { "$it V" },
                    b.chemistry.takeIf { it.isNotBlank() }
                )
                // Specs are listed only when present. For example, an id B1 with 12000 mAh and
                // LiFePO4 gives "Battery: B1 (12000 mAh, LiFePO4)".
                add("Battery: ${b.id}${if (specs.isNotEmpty()) " (${specs.joinToString(", ")})" else ""}")
            }
        }
        // When nothing is stored, the banner shows "Box not initialized".
        binding.tvNfcStatus.text =
            if (lines.isNotEmpty()) lines.joinToString("\n") else "Box not initialized"
    }

    /**
     * Shares progressBar with the fetch and flash steps. Any non-loading status hides it, and
     * error takes precedence over success.
     */
    private fun setFlashStatus(
        msg: String,
        error: Boolean = false,
        success: Boolean = false,
        loading: Boolean = false
    ) {
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        binding.tvFlashStatus.text = msg
        binding.tvFlashStatus.setTextColor(
            when {
                error -> getColor(android.R.color.holo_red_dark)
                success -> getColor(android.R.color.holo_green_dark)
                else -> getColor(android.R.color.darker_gray)
            }
        )
    }
}
