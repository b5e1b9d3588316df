/*
 * Builds an Android Device Owner provisioning QR code and shows it full-screen. loadQr drives the
 * flow: it puts the views in a loading state, asks UpdateManager for the current release, and
 * passes its download URL to buildPayload, which adds the checksum from signingCertChecksum to a
 * JSON object of provisioning extras. renderQr turns that JSON into a bitmap off the main thread,
 * then the views switch to showing it. The retry button re-runs the whole flow after a failure.
 */
package com.tallevo.android.ui

import android.app.admin.DevicePolicyManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tallevo.android.R
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.UpdateManager
import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Generates a Device Owner provisioning QR code that a factory-reset device
 * can scan to be provisioned and have the app installed automatically.
 */
class ProvisioningQrActivity : AppCompatActivity() {

    /**
     * Bound once in onCreate; loadQr toggles their visibility to show the loading, error or result
     * state.
     */
    private lateinit var qrImage: ImageView
    private lateinit var qrProgress: ProgressBar
    private lateinit var qrStatus: TextView
    private lateinit var qrWifiNote: TextView
    private lateinit var btnRetry: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_provisioning_qr)

        // Keeps the screen awake and at full brightness while the code is shown, so the scanning
        // device does not face a dimmed or sleeping display.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.attributes = window.attributes.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        }

        qrImage = findViewById(R.id.qrImage)
        qrProgress = findViewById(R.id.qrProgress)
        qrStatus = findViewById(R.id.qrStatus)
        qrWifiNote = findViewById(R.id.qrWifiNote)
        btnRetry = findViewById(R.id.btnQrRetry)

        btnRetry.setOnClickListener { loadQr() }
        loadQr()
    }

    private fun loadQr() {
        qrImage.visibility = View.GONE
        qrWifiNote.visibility = View.GONE
        btnRetry.visibility = View.GONE
        qrProgress.visibility = View.VISIBLE
        qrStatus.text = getString(R.string.provisioning_qr_loading)

        // Runs on the main dispatcher of the activity's lifecycle scope, so views are updated
        // directly and the work is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            val currentVersion = packageManager
                .getPackageInfo(packageName, 0).versionName ?: "unknown"
            val updateInfo = UpdateManager(this@ProvisioningQrActivity)
                .checkUpdateStatic(currentVersion)

            // A null update result is the only failure handled here: progress is hidden, the error
            // text and retry button appear, and the QR and Wi-Fi note stay hidden.
            if (updateInfo == null) {
                qrProgress.visibility = View.GONE
                qrStatus.text = getString(R.string.provisioning_qr_error)
                btnRetry.visibility = View.VISIBLE
                return@launch
            }

            val payload = buildPayload(updateInfo.downloadUrl)
            // Encoding and filling the pixels of a 900 by 900 matrix runs on Dispatchers.Default
            // to keep it off the main thread.
            val bitmap = withContext(Dispatchers.Default) { renderQr(payload) }

            qrProgress.visibility = View.GONE
            qrImage.setImageBitmap(bitmap)
            qrImage.visibility = View.VISIBLE
            qrWifiNote.visibility = View.VISIBLE
            qrStatus.text = getString(R.string.provisioning_qr_version, updateInfo.version)

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "provisioning_qr_displayed",
                mapOf(
                    "apkVersion" to updateInfo.version,
                    "url" to updateInfo.downloadUrl,
                )
            )
        }
    }

    /**
     * The device reads this JSON from the scanned code: the admin receiver, the APK URL, the
     * checksum to verify the download against, and fixed setup choices (system apps kept,
     * education screens skipped, locale fr_FR, time zone Europe/Paris).
     */
    private fun buildPayload(apkUrl: String): String {
        val checksum = signingCertChecksum()
        return JSONObject().apply {
            put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, ADMIN_COMPONENT)
            put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, apkUrl)
            put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM, checksum)
            put(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, true)
            put(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_EDUCATION_SCREENS, true)
            put(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE, "fr_FR")
            put(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE, "Europe/Paris")
        }.toString()
    }

    /**
     * Hashes the first APK-contents signer certificate with SHA-256 and encodes it as URL-safe
     * Base64 with no padding or line breaks, the form the signature checksum extra expects; the
     * 32-byte digest becomes 43 characters.
     */
    private fun signingCertChecksum(): String {
        val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val cert = packageInfo.signingInfo!!.apkContentsSigners[0]
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun renderQr(text: String): Bitmap {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 2,
        )
        val bitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE_PX, QR_SIZE_PX, hints)
        // Fills the array row by row: index i maps to x = i % width and y = i / width, so with
        // width 900, i = 1801 lands at x 1, y 2; set modules are black, the rest white.
        val pixels = IntArray(bitMatrix.width * bitMatrix.height) { i ->
            val x = i % bitMatrix.width
            val y = i / bitMatrix.width
            if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
        }
        // RGB_565 is enough for pure black and white and uses half the memory of ARGB_8888.
        return Bitmap.createBitmap(pixels, bitMatrix.width, bitMatrix.height, Bitmap.Config.RGB_565)
    }

    companion object {
        private const val TAG = "ProvisioningQr"
        private const val QR_SIZE_PX = 900
        private const val ADMIN_COMPONENT =
            "com.tallevo.android/com.tallevo.android.receiver.TallevoDeviceAdminReceiver"
    }
}
