package com.tallevo.android.ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.tallevo.android.R
import com.tallevo.android.databinding.ActivityMainBinding
import com.tallevo.android.databinding.DialogAdminLoginBinding
import com.tallevo.android.databinding.ItemScheduleTaskBinding
import com.tallevo.android.local.LocalLinkCoordinator
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.stats.Bx5UiSnapshot
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.DeviceHardwareInfo
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.ForfaitAssignmentManager
import com.tallevo.android.util.KioskModeManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.NetworkManager
import com.tallevo.android.util.OsUpdateManager
import com.tallevo.android.util.hideSystemBarsImmersive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Main screen (launcher and kiosk HOME): box status chips and tiles, identity, capture schedule,
 * settings summary, raw crontab / tallevo.conf, and the admin-only cards (box configuration,
 * photo management, commissioning) unlocked through the admin sign-in.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val KEEP_FOLDER = "keep"
        private const val PENDING_FOLDER = "pending"
    }

    lateinit var binding: ActivityMainBinding

    /** Backend token of the signed-in admin; null while the admin cards are locked. */
    private var adminToken: String? = null

    /** Orders tile states by their enum ordinal. */
    val tileStateOrder = compareBy<Bx5UiSnapshot.TileState> { it.ordinal }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        KioskModeManager.activateLockTaskMode(this)
        setAdminMode(false)

        binding.identityHeader.setOnClickListener { toggle(binding.identityContainer) }
        binding.systemTasksHeader.setOnClickListener { toggle(binding.systemTasksContainer) }
        binding.rawFilesHeader.setOnClickListener { toggle(binding.rawFilesContainer) }
        binding.btnAdminAccess.setOnClickListener { if (adminToken != null) showAdminSession() else showAdminLogin() }
        binding.btnExitKiosk.setOnClickListener { stopLockTask() }
        binding.btnResetConfiguration.setOnClickListener { confirmResetConfiguration() }
        binding.btnAssignForfait.setOnClickListener { startForfaitAssignment() }
        binding.btnDeleteKeepPhotos.setOnClickListener { confirmDelete(KEEP_FOLDER, R.string.delete_keep_confirm_message) }
        binding.btnDeletePendingPhotos.setOnClickListener { confirmDelete(PENDING_FOLDER, R.string.delete_pending_confirm_message) }
        binding.btnNfcManager.setOnClickListener { startActivity(Intent(this, NfcManagerActivity::class.java)) }
        binding.btnEepromFlasher.setOnClickListener { startActivity(Intent(this, EepromFlashActivity::class.java)) }
        binding.btnInitNewBox.setOnClickListener { startActivity(Intent(this, InitializeBoxActivity::class.java)) }
        binding.btnBoxInit.setOnClickListener { startActivity(Intent(this, PairingActivity::class.java)) }
        binding.btnProvisionQr.setOnClickListener { startActivity(Intent(this, ProvisioningQrActivity::class.java)) }
        binding.btnBoxNetwork.setOnClickListener { startActivity(Intent(this, BoxNetworkActivity::class.java)) }
        binding.btnFlashPwbe.setOnClickListener { startActivity(Intent(this, ProbeFlashActivity::class.java)) }
        binding.btnOpenPhotosFolder.setOnClickListener { startActivity(Intent(this, PhotoGalleryActivity::class.java)) }
        binding.btnOpenVideosFolder.setOnClickListener {
            startActivity(Intent(this, PhotoGalleryActivity::class.java).putExtra(PhotoGalleryActivity.EXTRA_GALLERY_TYPE, "VIDEO"))
        }
        LocalLinkCoordinator.attach(this)
    }

    override fun onDestroy() {
        LocalLinkCoordinator.detach(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Back from a system settings screen: the lock-task allowlist is narrowed again.
        NetworkManager.restoreLockTaskAllowListIfPending(this)
        hideSystemBarsImmersive()
        refresh()
    }

    private fun toggle(container: View) {
        container.visibility = if (container.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /** Fills every section from the box's files and statistics. */
    fun refresh() {
        lifecycleScope.launch {
            try {
                showState(loadBoxState())
                showTasks(loadScheduleTasks())
                val settings = withContext(Dispatchers.IO) { Bx5UiSnapshot.settingsSummary(this@MainActivity) }
                binding.settingImageText.text = settings.image
                binding.settingServerText.text = settings.server
                binding.settingLoggingText.text = settings.logging
                binding.settingSoundText.text = settings.sound
                showIdentity()
                val (crontab, conf) = withContext(Dispatchers.IO) {
                    CronManager(this@MainActivity).getCrontab() to
                        File(filesDir, "tallevo.conf").let { if (it.exists()) it.readText() else "" }
                }
                binding.crontabContentText.text = crontab
                binding.confContentText.text = conf
            } catch (e: Exception) {
                ExceptionHandler.handle(this@MainActivity, TAG, "refresh main screen", e)
            }
        }
    }

    private fun stateColor(state: Bx5UiSnapshot.TileState): Int = when (state) {
        Bx5UiSnapshot.TileState.OK -> Color.parseColor("#2E7D32")
        Bx5UiSnapshot.TileState.WARNING -> Color.parseColor("#F9A825")
        Bx5UiSnapshot.TileState.ERROR -> Color.parseColor("#C62828")
        Bx5UiSnapshot.TileState.NEUTRAL -> Color.GRAY
    }

    private fun showState(state: Bx5UiSnapshot.State) {
        binding.modeChipText.text = state.mode
        binding.missionChipText.text = state.mission.confValue
        binding.healthChipText.text = state.boxState.name
        binding.surveyFreshText.text = state.surveyTime ?: "—"
        binding.pwbeConnStatusIndicator.setBackgroundColor(when (state.pwbeSyncOk) {
            true -> stateColor(Bx5UiSnapshot.TileState.OK)
            false -> stateColor(Bx5UiSnapshot.TileState.ERROR)
            null -> stateColor(Bx5UiSnapshot.TileState.NEUTRAL)
        })
        val tiles = listOf(
            Triple(state.power, binding.tilePowerStripe, binding.tilePowerValue to binding.tilePowerDetail),
            Triple(state.environment, binding.tileEnvStripe, binding.tileEnvValue to binding.tileEnvDetail),
            Triple(state.core, binding.tileCoreStripe, binding.tileCoreValue to binding.tileCoreDetail),
            Triple(state.network, binding.tileNetStripe, binding.tileNetValue to binding.tileNetDetail),
            Triple(state.captures, binding.tileCapStripe, binding.tileCapValue to binding.tileCapDetail),
            Triple(state.events, binding.tileEvtStripe, binding.tileEvtValue to binding.tileEvtDetail),
        )
        for ((tile, stripe, texts) in tiles) {
            stripe.setBackgroundColor(stateColor(tile.state))
            texts.first.text = tile.value
            texts.second.text = tile.detail
        }
        // The header dot shows the worst state among the box and the tiles that have one; NEUTRAL
        // only when none has.
        val worst = (tiles.map { it.first.state } + state.boxState).filter { it != Bx5UiSnapshot.TileState.NEUTRAL }
            .maxWithOrNull(tileStateOrder) ?: Bx5UiSnapshot.TileState.NEUTRAL
        binding.deviceConfigStatusIndicator.setBackgroundColor(stateColor(worst))
        binding.deviceConfigStatusText.text = worst.name
        binding.identitySummaryText.text = state.identitySummary
    }

    private fun showTasks(tasks: List<Bx5UiSnapshot.UiTask>) {
        binding.tasksContainer.removeAllViews()
        binding.systemTasksContainer.removeAllViews()
        val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        for (task in tasks) {
            val container = if (task.system) binding.systemTasksContainer else binding.tasksContainer
            val row = ItemScheduleTaskBinding.inflate(layoutInflater, container, false)
            row.taskWhat.text = task.description
            row.taskWhen.text = task.schedule
            row.taskNext.text = task.nextExecutionMs?.let { fmt.format(Date(it)) } ?: task.lastStatus
            row.taskDot.setBackgroundColor(stateColor(
                if (task.enabled) Bx5UiSnapshot.TileState.OK else Bx5UiSnapshot.TileState.NEUTRAL))
            container.addView(row.root)
        }
        binding.scheduleEmptyText.visibility = if (tasks.none { !it.system }) View.VISIBLE else View.GONE
    }

    private suspend fun showIdentity() {
        val ids = withContext(Dispatchers.IO) {
            listOf(
                packageManager.getPackageInfo(packageName, 0).versionName ?: "",
                Build.DISPLAY,
                NfcManager.getStoredTNumber(this@MainActivity) ?: "—",
                DeviceProvisioningManager.getDeviceId(this@MainActivity) ?: "—",
                DeviceHardwareInfo.getImei(this@MainActivity),
                DeviceHardwareInfo.getImsi(this@MainActivity),
                DeviceHardwareInfo.getIccid(this@MainActivity),
                DeviceHardwareInfo.getWifiMac(this@MainActivity),
                NfcManager.getStoredPwBeFirmware(this@MainActivity).ifBlank { "—" },
                NfcManager.getStoredHousingVersion(this@MainActivity).ifBlank { "—" },
                OsUpdateManager.state(this@MainActivity).let {
                    listOfNotNull(it.status.name, it.targetVersion, it.lastError).joinToString(" · ")
                },
            )
        }
        binding.headerTitleText.text = if (ids[2] != "—") ids[2] else getString(R.string.header_title_no_t)
        binding.appVersionText.text = ids[0]
        binding.osVersionText.text = ids[1]
        binding.tNumberText.text = ids[2]
        binding.tvPwBeInfo.text = ids[2]
        binding.imeiBoxText.text = ids[3]
        binding.imeiText.text = ids[4]
        binding.imsiText.text = ids[5]
        binding.iccidText.text = ids[6]
        binding.wifiMacText.text = ids[7]
        binding.pwbeFwText.text = ids[8]
        binding.shellVersionText.text = ids[9]
        binding.osUpdateText.text = ids[10]
        // SMS needs a ready SIM; Data is the cellular data connection; Wi-Fi is a connected Wi-Fi network.
        val (cellular, wifi) = withContext(Dispatchers.IO) {
            NetworkManager.getCellularInfo(this@MainActivity) to NetworkManager.getWifiInfo(this@MainActivity)
        }
        binding.smsStatusIndicator.setBackgroundColor(stateColor(
            if (cellular.signalDescription == "ready") Bx5UiSnapshot.TileState.OK else Bx5UiSnapshot.TileState.ERROR))
        binding.dataStatusIndicator.setBackgroundColor(stateColor(
            if (cellular.dataState == "connected") Bx5UiSnapshot.TileState.OK else Bx5UiSnapshot.TileState.WARNING))
        binding.wifiStatusIndicator.setBackgroundColor(stateColor(
            if (wifi.connected) Bx5UiSnapshot.TileState.OK else Bx5UiSnapshot.TileState.NEUTRAL))
    }

    // ───────────────────────────── raw files ─────────────────────────────

    private fun confirmResetConfiguration() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.reset_conf_confirm_title)
            .setMessage(R.string.reset_conf_confirm_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        try {
                            ConfManager.getInstance(this@MainActivity).reset()
                            true
                        } catch (e: Exception) {
                            ExceptionHandler.handle(this@MainActivity, TAG, "reset configuration", e)
                            false
                        }
                    }
                    Toast.makeText(this@MainActivity,
                        if (ok) R.string.reset_conf_success else R.string.reset_conf_failed, Toast.LENGTH_LONG).show()
                    refresh()
                }
            }
            .show()
    }

    // ───────────────────────────── admin access ─────────────────────────────

    private fun setAdminMode(on: Boolean) {
        val v = if (on) View.VISIBLE else View.GONE
        binding.boxConfigurationCard.visibility = v
        binding.photoManagementCard.visibility = v
        binding.commissioningCard.visibility = v
        binding.btnResetConfiguration.visibility = v
        binding.btnExitKiosk.visibility = v
    }

    /** A signed-in admin gets the session dialog, whose Lock ends the session. */
    private fun showAdminSession() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.admin_session_title)
            .setMessage(R.string.admin_session_message)
            .setNegativeButton(R.string.close, null)
            .setPositiveButton(R.string.admin_session_lock) { _, _ ->
                adminToken = null
                setAdminMode(false)
            }
            .show()
    }

    private fun showAdminLogin() {
        val form = DialogAdminLoginBinding.inflate(layoutInflater)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.admin_login_title)
            .setMessage(R.string.admin_login_message)
            .setView(form.root)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                val username = form.adminLoginUsername.text?.toString()?.trim().orEmpty()
                val password = form.adminLoginPassword.text?.toString().orEmpty()
                val progress = MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.admin_login_checking)
                    .setCancelable(false)
                    .show()
                lifecycleScope.launch { authenticateAdminAndHandle(username, password, progress) }
            }
            .show()
    }

    /**
     * Authenticate the admin credentials, dismiss the progress dialog, and
     * hand the outcome back to [MainActivity].
     *
     * If authentication throws, the error is reported and an "Unreachable"
     * outcome carrying the exception's class name is used instead, so the
     * progress dialog is still dismissed.
     */
    suspend fun authenticateAdminAndHandle(
        username: String,
        password: String,
        progress: AlertDialog,
    ) {
        // The dialog is closed only once the try/catch has produced an outcome, so it closes whether
        // authentication returned or threw.
        val outcome = try {
            AdminAuthManager.authenticate(username, password)
        } catch (e: Exception) {
            // The failure is reported first, because the caller only ever sees the Unreachable
            // outcome.
            ExceptionHandler.handle(
                this@MainActivity,
                "MainActivity",
                "Admin authentication",
                e,
            )
            AdminAuthManager.Outcome.Unreachable(
                e.javaClass.simpleName,
            )
        }
        progress.dismiss()
        handleAuthOutcome(outcome, username)
    }

    /**
     * Envoi du code MFA saisi. `verificationToken` est réutilisé tel quel ; en cas d'exception
     * le résultat est traité comme injoignable.
     */
    suspend fun submitMfaCode(
        codeInput: EditText,
        verificationToken: String,
        username: String
    ) {
        val outcome = try {
            AdminAuthManager.verifyMfaCode(codeInput.text.toString().trim(), verificationToken)
        } catch (e: Exception) {
            ExceptionHandler.handle(
                this@MainActivity, "MainActivity", "Admin MFA verification", e
            )
            AdminAuthManager.Outcome.Unreachable(e.javaClass.simpleName)
        }
        handleAuthOutcome(outcome, username)
    }

    /** Granted unlocks the admin cards; MFA asks for the code; a denial or no backend stays locked. */
    fun handleAuthOutcome(outcome: AdminAuthManager.Outcome, username: String) {
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SECURITY, TAG,
            "admin_auth_outcome", mapOf("outcome" to outcome.javaClass.simpleName, "user" to username))
        when (outcome) {
            is AdminAuthManager.Outcome.Granted -> {
                adminToken = outcome.token
                setAdminMode(true)
                Toast.makeText(this, getString(R.string.admin_mode_enabled), Toast.LENGTH_LONG).show()
            }
            is AdminAuthManager.Outcome.MfaRequired -> {
                val codeInput = EditText(this).apply {
                    hint = getString(R.string.admin_mfa_hint)
                    inputType = InputType.TYPE_CLASS_NUMBER
                }
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.admin_mfa_title)
                    .setMessage(R.string.admin_mfa_message)
                    .setView(codeInput)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        lifecycleScope.launch { submitMfaCode(codeInput, outcome.verificationToken, username) }
                    }
                    .show()
            }
            is AdminAuthManager.Outcome.Denied -> {
                adminToken = null
                setAdminMode(false)
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.admin_login_title)
                    .setMessage(getString(R.string.admin_login_denied) + "\n(" + outcome.reason + ")")
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }
            is AdminAuthManager.Outcome.Unreachable -> {
                adminToken = null
                setAdminMode(false)
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.admin_login_title)
                    .setMessage(getString(R.string.admin_login_offline_message) + "\n(" + outcome.detail + ")")
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }
        }
    }

    // ───────────────────────────── SIM plan ─────────────────────────────

    private fun startForfaitAssignment() {
        val token = adminToken ?: run {
            Toast.makeText(this, R.string.admin_no_backend_session, Toast.LENGTH_LONG).show()
            return
        }
        val iccid = DeviceHardwareInfo.getIccid(this).takeIf { it != NetworkManager.UNAVAILABLE && it.isNotBlank() }
        val imei = DeviceProvisioningManager.getDeviceId(this)
        if (iccid == null) {
            Toast.makeText(this, R.string.assign_forfait_no_iccid, Toast.LENGTH_LONG).show()
            return
        }
        if (imei == null) {
            Toast.makeText(this, R.string.assign_forfait_no_imei, Toast.LENGTH_LONG).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.assign_forfait_confirm_title)
            .setMessage(R.string.assign_forfait_confirm_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ -> launchAssignment(null, null, null, token, iccid, imei) }
            .show()
    }

    private fun launchAssignment(msisdn: String?, forfaitId: Int?, phone: String?, token: String, iccid: String, imei: String) {
        binding.btnAssignForfait.isEnabled = false
        binding.btnAssignForfait.text = getString(R.string.assign_forfait_progress)
        lifecycleScope.launch { runForfaitAssignment(msisdn, forfaitId, phone, token, iccid, imei) }
    }

    /**
     * Lit le numéro de téléphone via `DeviceHardwareInfo.queryMsisdnViaUssd` lorsqu'aucun
     * MSISDN ni saisie manuelle n'est fourni, puis délègue l'appairage du forfait à
     * [ForfaitAssignmentManager] et affiche le résultat.
     */
    suspend fun runForfaitAssignment(
        msisdn: String?,
        manualForfaitId: Int?,
        manualPhone: String?,
        token: String,
        iccid: String,
        imei: String
    ) {
        val phoneArg = if (msisdn != null || manualForfaitId != null || manualPhone != null) {
            msisdn
        } else {
            DeviceHardwareInfo.queryMsisdnViaUssd(this)
        }

        val outcome = ForfaitAssignmentManager.assign(
            token,
            iccid,
            imei,
            phoneArg,
            manualForfaitId,
            manualPhone
        )

        binding.btnAssignForfait.isEnabled = true
        binding.btnAssignForfait.text = getString(R.string.assign_forfait_button)

        when (outcome) {
            is ForfaitAssignmentManager.Outcome.Success -> {
                // Mémorise le forfait courant pour cet ICCID.
                ForfaitAssignmentManager.recordAssignment(this, iccid, outcome.forfaitId)
                val msg = when {
                    outcome.alreadyAssigned ->
                        getString(
                            R.string.assign_forfait_already,
                            outcome.forfaitId,
                            outcome.deviceId
                        )
                    outcome.previousForfaitId != null ->
                        getString(
                            R.string.assign_forfait_success_replaced,
                            outcome.forfaitId,
                            outcome.deviceId,
                            outcome.previousForfaitId
                        )
                    else ->
                        getString(
                            R.string.assign_forfait_success,
                            outcome.forfaitId,
                            outcome.deviceId
                        )
                }
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.assign_forfait_confirm_title))
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.ok), null)
                    .show()
            }
            is ForfaitAssignmentManager.Outcome.NeedManualForfait -> {
                promptManualForfait(iccid, imei, phoneArg)
            }
            is ForfaitAssignmentManager.Outcome.Failure -> {
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.assign_forfait_failed_title))
                    .setMessage(
                        getString(
                            R.string.assign_forfait_failed_message,
                            outcome.step,
                            outcome.message
                        )
                    )
                    .setPositiveButton(getString(R.string.ok), null)
                    .show()
            }
        }
    }

    /**
     * Asks for the forfait by hand: "F<id>" names the forfait, a phone number (9+ digits) is
     * looked up; anything else is refused and the prompt opens again.
     */
    fun promptManualForfait(iccid: String?, imei: String?, msisdn: String?) {
        val token = adminToken
        if (token == null || iccid == null || imei == null) {
            Toast.makeText(this, R.string.assign_forfait_no_iccid, Toast.LENGTH_LONG).show()
            return
        }
        val input = EditText(this).apply { hint = getString(R.string.assign_forfait_manual_hint) }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.assign_forfait_manual_title)
            .setMessage(R.string.assign_forfait_manual_message)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                val text = input.text.toString().trim()
                val forfaitId = Regex("[Ff](\\d+)").matchEntire(text)?.groupValues?.get(1)?.toIntOrNull()
                val phone = text.takeIf { Regex("\\+?\\d{9,}").matches(it) }
                if (forfaitId == null && phone == null) {
                    Toast.makeText(this, R.string.assign_forfait_invalid_f, Toast.LENGTH_LONG).show()
                    promptManualForfaitCallback(iccid, imei, msisdn)()
                } else {
                    launchAssignment(msisdn, forfaitId, phone, token, iccid, imei)
                }
            }
            .show()
    }

    /** Callback that reopens the manual forfait prompt with the same identifiers. */
    fun promptManualForfaitCallback(
        iccid: String?,
        imei: String?,
        msisdn: String?,
    ): () -> Unit = {
        promptManualForfait(iccid, imei, msisdn)
    }

    // ───────────────────────────── photos ─────────────────────────────

    private fun confirmDelete(folderName: String, messageRes: Int) {
        val files = loadFolderPhotos(folderName)
        if (files.isEmpty()) {
            Toast.makeText(this, R.string.no_photos_to_delete, Toast.LENGTH_LONG).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_photos_confirm_title)
            .setMessage(getString(messageRes, files.size))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch { deletePhotosFromFolder(files, folderName) }
            }
            .show()
    }

    /** Photo scan for one `TALLEVO/<folder>` directory. */
    fun loadFolderPhotos(folderName: String): Array<File> {
        val picturesDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        val tallevoPhotosRoot = File(picturesDir, "TALLEVO")
        val targetDir = File(tallevoPhotosRoot, folderName)
        // A missing folder means no photos, not an error.
        if (!targetDir.exists()) return emptyArray()
        // Matches jpg/jpeg files in any case; a null listing, such as an unreadable path, becomes
        // empty.
        return targetDir.listFiles { file ->
            file.isFile && (file.extension.equals("jpg", true) || file.extension.equals("jpeg", true))
        } ?: emptyArray()
    }

    /** Actually delete the captured photos. */
    suspend fun deletePhotosFromFolder(files: Array<File>, folderName: String) {
        // Deletion and logging happen in performPhotoDeletion; this only passes the arguments through.
        performPhotoDeletion(files, folderName)
    }

    /** Deletes the photos off the main thread, then tells how many went. */
    suspend fun performPhotoDeletion(files: Array<File>, folderName: String) {
        val deleted = Ref.IntRef()
        val failed = Ref.IntRef()
        withContext(Dispatchers.IO) { logPhotoDeletionResults(files, folderName, deleted, failed, this@MainActivity) }
        val msg = if (failed.element == 0) getString(R.string.delete_photos_success, deleted.element)
            else getString(R.string.delete_photos_failed, failed.element)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Deletes each photo through MediaStore, falling back to File.delete, and
     * logs the per-photo results and the totals.
     */
    fun logPhotoDeletionResults(
        photosToDelete: Array<File>,
        folderName: String,
        deletedCount: Ref.IntRef,
        failedCount: Ref.IntRef,
        activity: MainActivity,
    ) {
        photosToDelete.forEach { photo ->
            try {
                // The MediaStore row is tried first; File.delete runs only when no row matched,
                // because of the short-circuit ||.
                val deleted = activity.contentResolver.delete(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "${MediaStore.Images.Media.DATA} = ?",
                    arrayOf(photo.absolutePath),
                ) > 0 || photo.delete()
                if (deleted) {
                    // The counters are Ref.IntRef so the caller sees the totals; they are only
                    // incremented, never reset, so starting values carry over.
                    deletedCount.element++
                    MasterLogger.log(
                        MasterLogger.Level.DEBUG,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "performPhotoDeletion",
                        "photo_deleted",
                        mapOf(
                            "file" to photo.name,
                            "folder" to folderName,
                            "context" to activity.toString(),
                            "tag" to "MainActivity",
                        ),
                    )
                } else {
                    failedCount.element++
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "performPhotoDeletion",
                        "photo_delete_failed",
                        mapOf(
                            "file" to photo.name,
                            "folder" to folderName,
                            "reason" to "delete_returned_false",
                            "context" to activity.toString(),
                            "tag" to "MainActivity",
                        ),
                    )
                }
            } catch (e: Exception) {
                // An exception counts as a failure, and the loop moves on to the next photo.
                failedCount.element++
                MasterLogger.log(
                    MasterLogger.Level.ERROR,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "performPhotoDeletion",
                    "photo_delete_exception",
                    mapOf(
                        "file" to photo.name,
                        "folder" to folderName,
                        "error" to (e.message ?: "unknown"),
                        "context" to activity.toString(),
                        "tag" to "MainActivity",
                    ),
                )
            }
        }
        // The summary is always logged, even for an empty array; total_count differs from deleted plus
        // failed if the counters started above zero.
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "performPhotoDeletion",
            "photos_deleted",
            mapOf(
                "folder" to folderName,
                "total_count" to photosToDelete.size,
                "deleted_count" to deletedCount.element,
                "failed_count" to failedCount.element,
                "context" to activity.toString(),
                "tag" to "MainActivity",
            ),
        )
    }

    // ───────────────────────────── status ─────────────────────────────

    /** Builds the box status snapshot off the main thread. */
    suspend fun loadBoxState(): Bx5UiSnapshot.State =
        withContext(Dispatchers.IO) { Bx5UiSnapshot.build(this@MainActivity) }

    /** Fetch the tasks for the schedule list. */
    suspend fun loadScheduleTasks(): List<Bx5UiSnapshot.UiTask> =
        withContext(Dispatchers.IO) { Bx5UiSnapshot.tasks(this@MainActivity) }
}
