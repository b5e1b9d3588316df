package com.tallevo.android.ui

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tallevo.android.databinding.ActivityCore5InstallBinding
import com.tallevo.android.probe.adb.AdbConnection
import com.tallevo.android.probe.adb.AdbCrypto
import com.tallevo.android.probe.adb.Core5Installer
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Installs this app on a Core5 phone plugged in over USB (ADB host), makes it device owner and
 * reboots it. The APK is the signed release of the version typed (latest when blank).
 */
class Core5InstallActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "Core5InstallActivity"
        private const val ACTION_USB_PERMISSION = "com.tallevo.android.USB_PERMISSION"
    }

    private lateinit var binding: ActivityCore5InstallBinding
    private val usb by lazy { getSystemService(USB_SERVICE) as UsbManager }
    private var target: UsbDevice? = null
    private var permissionAsked = false
    private var apk: File? = null
    private var apkVersion: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCore5InstallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvApkStatus.text = "No APK downloaded"
        binding.btnDetectTarget.setOnClickListener { permissionAsked = false; detect() }
        binding.btnDownload.setOnClickListener { download() }
        binding.btnInstall.setOnClickListener { install() }
    }

    override fun onResume() {
        super.onResume()
        detect()
    }

    /** Finds an ADB device, asks once for the USB permission, then reads its model over ADB. */
    private fun detect() {
        val device = AdbConnection.findDevices(usb).firstOrNull()
        target = device
        when {
            device == null -> binding.tvTargetStatus.text = "No target connected"
            usb.hasPermission(device) -> withTarget { installer ->
                installer.identify().let { "${it.model} (${it.serial}, Android ${it.androidVersion})" +
                    if (it.looksLikeCore5) "" else " — not a Core5" }
            }
            permissionAsked -> binding.tvTargetStatus.text = "USB permission denied"
            else -> {
                permissionAsked = true
                usb.requestPermission(device, PendingIntent.getBroadcast(this, 0,
                    Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE))
                binding.tvTargetStatus.text = "Waiting for USB permission…"
            }
        }
    }

    private fun download() {
        binding.tvApkStatus.text = "Downloading APK…"
        val version = binding.etVersion.text.toString().trim()
        lifecycleScope.launch {
            val um = UpdateManager(this@Core5InstallActivity)
            val info = if (version.isNotEmpty()) um.checkUpdateStaticVersion(version) else um.checkUpdateStatic("0.0.0")
            apk = info?.let { um.downloadAndVerifySigned(it, "core5_install.apk") }
            apkVersion = info?.version
            binding.tvApkStatus.text = if (apk != null) "APK ready ($apkVersion)" else "No APK downloaded"
        }
    }

    private fun install() {
        val file = apk ?: return run { binding.tvApkStatus.text = "No APK downloaded" }
        withTarget { installer ->
            installer.install(file, apkVersion!!) { step, done, total, message ->
                runOnUiThread {
                    binding.tvProgress.text = if (total > 0) "$step ${done * 100 / total}%" else step.name
                    if (total > 0) binding.progressInstall.progress = (done * 100 / total).toInt()
                    log(message)
                }
            }
            "Installed $apkVersion"
        }
    }

    /** Opens ADB to the target (RSA key kept in filesDir/adb), runs [job] off the main thread; not while another job runs. */
    private fun withTarget(job: (Core5Installer) -> String) {
        val device = target ?: return run { binding.tvTargetStatus.text = "No target connected" }
        // One ADB job at a time: the install button stays off while one runs.
        if (!binding.btnInstall.isEnabled) return
        binding.btnInstall.isEnabled = false
        binding.progressInstall.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    AdbConnection.open(usb, device, AdbCrypto.loadOrCreate(File(filesDir, "adb"))).use { job(Core5Installer(it)) }
                } catch (e: Exception) {
                    MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                        "adb_job_failed", mapOf("error" to e.message.toString()))
                    "Failed: ${e.message}"
                }
            }
            binding.tvTargetStatus.text = result
            log(result)
            binding.progressInstall.visibility = View.GONE
            binding.btnInstall.isEnabled = true
        }
    }

    private fun log(line: String) { binding.tvLog.append(line + "\n") }
}
