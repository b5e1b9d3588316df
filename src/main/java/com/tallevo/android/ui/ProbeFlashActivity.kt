package com.tallevo.android.ui

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tallevo.android.R
import com.tallevo.android.databinding.ActivityProbeFlashBinding
import com.tallevo.android.probe.BmpTransport
import com.tallevo.android.probe.FactoryIdentityCodec
import com.tallevo.android.probe.SwdFlasher
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * PW-BE commissioning through a Black Magic Probe on USB: downloads the signed factory image,
 * flashes it over SWD and engraves the factory identity (hardware version + serial) in UICR.
 */
class ProbeFlashActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ProbeFlashActivity"
        private const val ACTION_USB_PERMISSION = "com.tallevo.android.USB_PERMISSION"
    }

    private lateinit var binding: ActivityProbeFlashBinding
    private var probe: UsbDevice? = null
    private var permissionAsked = false
    private var firmware: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProbeFlashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnDetectProbe.setOnClickListener { permissionAsked = false; refreshProbe() }
        binding.btnDownload.setOnClickListener { download() }
        binding.btnFlash.setOnClickListener {
            AlertDialog.Builder(this).setTitle(R.string.probe_flash_confirm_title)
                .setMessage(R.string.probe_flash_confirm_body)
                .setPositiveButton(R.string.probe_flash_start) { _, _ -> flash() }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
        binding.btnProvision.setOnClickListener { provision() }
    }

    override fun onResume() {
        super.onResume()
        refreshProbe()
    }

    /** Lists the probe and asks once for the USB permission; the answer is read at the next resume. */
    private fun refreshProbe() {
        val device = BmpTransport.findProbes(this).firstOrNull()
        probe = device
        binding.tvProbeStatus.setText(when {
            device == null -> R.string.probe_flash_status_absent
            BmpTransport.hasPermission(this, device) -> R.string.probe_flash_status_found
            permissionAsked -> R.string.probe_flash_status_denied
            else -> {
                permissionAsked = true
                val pi = PendingIntent.getBroadcast(this, 0,
                    Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE)
                (getSystemService(USB_SERVICE) as UsbManager).requestPermission(device, pi)
                R.string.probe_flash_status_permission
            }
        })
    }

    /** Factory image of the version typed (latest when blank), checked against its signature. */
    private fun download() {
        binding.tvFirmwareStatus.setText(R.string.probe_flash_firmware_downloading)
        val version = binding.etVersion.text.toString().trim()
        lifecycleScope.launch {
            val um = UpdateManager(this@ProbeFlashActivity)
            val info = if (version.isNotEmpty()) um.checkUpdateStaticVersion(version, "pw5-be")
                       else um.checkUpdateStatic("0.0.0", "pw5-be")
            firmware = info?.let { um.downloadAndVerifyFactory(it) }
            binding.tvFirmwareStatus.text = firmware?.let { "${getString(R.string.probe_flash_firmware_ready)} (${info?.version})" }
                ?: getString(R.string.probe_flash_firmware_none)
        }
    }

    private fun flash() {
        val image = firmware ?: return binding.tvFlashResult.setText(R.string.probe_flash_firmware_none)
        withProbe { flasher ->
            flasher.flash(image, recover = false, listener = ::onProgress)
            showIdentity(flasher.readIdentity())
            getString(R.string.probe_flash_success)
        }
    }

    /** Engraves the identity unless one is there already and overwrite is not ticked. */
    private fun provision() {
        val hw = binding.etHwVersionCustom.text.toString().trim().ifEmpty { binding.ddHwVersion.text.toString().trim() }
        val identity = FactoryIdentityCodec.Identity(hw, binding.etSerial.text.toString().trim())
        val force = binding.cbForceIdentity.isChecked
        withProbe { flasher ->
            val blob = FactoryIdentityCodec.encode(identity)
            val current = flasher.readIdentity()
            if (current != null && !force) {
                showIdentity(current)
                return@withProbe getString(R.string.probe_flash_identity_engraved)
            }
            flasher.writeIdentity(blob, ::onProgress)
            showIdentity(flasher.readIdentity())
            getString(R.string.probe_flash_success)
        }
    }

    /** Opens the probe, connects the target, runs [job] off the main thread and shows its outcome. */
    private fun withProbe(job: (SwdFlasher) -> String) {
        val device = probe ?: return binding.tvFlashResult.setText(R.string.probe_flash_status_absent)
        binding.btnFlash.isEnabled = false
        binding.btnProvision.isEnabled = false
        binding.progressFlash.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    BmpTransport.open(this@ProbeFlashActivity, device).use { session ->
                        val flasher = SwdFlasher(session.client)
                        val target = flasher.connect(::onProgress)
                        log("${target}")
                        job(flasher)
                    }
                } catch (e: Exception) {
                    MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                        "probe_job_failed", mapOf("error" to e.message.toString()))
                    "${getString(R.string.probe_flash_failed)}: ${e.message}"
                }
            }
            binding.tvFlashResult.text = result
            log(result)
            binding.progressFlash.visibility = View.GONE
            binding.btnFlash.isEnabled = true
            binding.btnProvision.isEnabled = true
        }
    }

    private fun onProgress(stage: SwdFlasher.Stage, done: Long, total: Long, message: String) = runOnUiThread {
        binding.tvProgress.text = if (total > 0) "$stage ${done * 100 / total}%" else stage.name
        if (total > 0) binding.progressFlash.progress = (done * 100 / total).toInt()
        log(message)
    }

    private fun showIdentity(blob: ByteArray?) = runOnUiThread {
        binding.tvIdentityStatus.text = when (val id = blob?.let { FactoryIdentityCodec.decode(it) }) {
            null -> getString(if (blob == null) R.string.probe_flash_identity_blank else R.string.probe_flash_identity_unknown)
            else -> "${getString(R.string.probe_flash_identity_engraved)}: ${id.hwVersion} / ${id.serialNumber}"
        }
    }

    private fun log(line: String) = runOnUiThread { binding.tvLog.append(line + "\n") }
}
