package com.tallevo.android.util

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import java.net.NetworkInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object DeviceHardwareInfo {

    const val UNAVAILABLE = "unavailable"

    private const val MASKED_MAC = "02:00:00:00:00:00"
    private const val HW_ID_PREFS = "tallevo_hw_ids"
    private const val KEY_WIFI_MAC = "wifi_mac"

    // How long to wait for the Wi-Fi radio to come up after turning it on,
    // and how often to re-read the MAC during that window.
    private const val RADIO_SETTLE_TIMEOUT_MS = 10_000L
    private const val RADIO_POLL_INTERVAL_MS = 500L

    // USSD self-MSISDN codes are carrier-specific; they are tried in order, and a SIM
    // on which all of them failed is not queried again.
    private val USSD_MY_NUMBER_CODES = listOf("*#1000#", "*135#")
    private const val USSD_PREFS = "tallevo_ussd_failed"
    private const val USSD_TIMEOUT_MS = 8_000L

    fun getImei(context: Context): String {
        // A missing permission returns UNAVAILABLE without logging; only exceptions are logged.
        if (!hasPhonePermission(context)) return UNAVAILABLE
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return UNAVAILABLE
            // A blank IMEI is reported as UNAVAILABLE, the same as null.
            tm.imei?.takeIf { it.isNotBlank() } ?: UNAVAILABLE
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                "device_hw_info",
                "imei_unavailable",
                mapOf("error" to e.message.toString())
            )
            UNAVAILABLE
        }
    }

    fun getImsi(context: Context): String {
        if (!hasPhonePermission(context)) return UNAVAILABLE
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return UNAVAILABLE
            tm.subscriberId?.takeIf { it.isNotBlank() } ?: UNAVAILABLE
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                "device_hw_info",
                "imsi_unavailable",
                mapOf("error" to e.message.toString())
            )
            UNAVAILABLE
        }
    }

    fun getIccid(context: Context): String {
        if (!hasPhonePermission(context)) return UNAVAILABLE
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return UNAVAILABLE
            tm.simSerialNumber?.takeIf { it.isNotBlank() } ?: UNAVAILABLE
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                "device_hw_info",
                "iccid_unavailable",
                mapOf("error" to e.message.toString())
            )
            UNAVAILABLE
        }
    }

    /**
     * Subscriber MSISDN if the SIM/carrier provisions it, otherwise [UNAVAILABLE].
     */
    fun getMsisdn(context: Context): String {
        if (!hasPhonePermission(context)) return UNAVAILABLE
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return UNAVAILABLE
            // Prefer line1Number when present, otherwise fall back to
            // SubscriptionManager on API 33+.
            val fromTelephony = tm.line1Number?.takeIf { it.isNotBlank() }
            // The subscription lookup is used only when line1Number is empty. Below API 33 there
            // is no fallback.
            val resolved = fromTelephony ?: run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                        as? SubscriptionManager
                    // Only the default subscription is asked, so other SIMs on multi-SIM devices
                    // are not consulted.
                    sm?.getPhoneNumber(SubscriptionManager.getDefaultSubscriptionId())
                        ?.takeIf { it.isNotBlank() }
                } else null
            }
            resolved ?: UNAVAILABLE
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                "device_hw_info",
                "msisdn_unavailable",
                mapOf("error" to e.message.toString())
            )
            UNAVAILABLE
        }
    }

    /**
     * Best-effort self-MSISDN via USSD "my number" codes. The codes are carrier-specific
     * and not guaranteed to work. Returns an extracted phone number, or null.
     */
    suspend fun queryMsisdnViaUssd(context: Context): String? {
        if (!hasPhonePermission(context)) return null
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null

        val iccid = getIccid(context)
        val prefs = context.getSharedPreferences(USSD_PREFS, Context.MODE_PRIVATE)
        // Skip SIMs on which every code already failed once.
        if (iccid != UNAVAILABLE && prefs.getBoolean(iccid, false)) return null

        for (code in USSD_MY_NUMBER_CODES) {
            // A null response means the code timed out, failed or threw; the loop then moves on to
            // the next code. The timeout cancels the pending wait, but any request already sent is
            // not withdrawn.
            val response = withTimeoutOrNull(USSD_TIMEOUT_MS) { sendUssd(tm, code) }
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "device_hw_info",
                "ussd_msisdn_attempt",
                mapOf("code" to code, "response" to (response ?: "none").take(80))
            )
            val found = response?.let { extractPhoneNumber(it) }
            if (found != null) return found
        }

        // Reached only when no code produced a number. The marker is keyed by ICCID, so a
        // different SIM is still queried.
        if (iccid != UNAVAILABLE) prefs.edit().putBoolean(iccid, true).apply()
        return null
    }

    @Suppress("DEPRECATION")
    private suspend fun sendUssd(tm: TelephonyManager, code: String): String? =
        suspendCancellableCoroutine { cont ->
            try {
                // Callbacks are delivered on the main looper, so the main thread must be free for
                // a response to arrive.
                tm.sendUssdRequest(
                    code,
                    object : TelephonyManager.UssdResponseCallback() {
                        override fun onReceiveUssdResponse(
                            telephonyManager: TelephonyManager,
                            request: String,
                            response: CharSequence
                        ) {
                            // Resumes only while the coroutine is still waiting, so a callback
                            // that arrives after the timeout has no effect.
                            if (cont.isActive) cont.resume(response.toString())
                        }

                        override fun onReceiveUssdResponseFailed(
                            telephonyManager: TelephonyManager,
                            request: String,
                            failureCode: Int
                        ) {
                            if (cont.isActive) cont.resume(null)
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
            } catch (_: Exception) {
                // If the request throws before it is sent, this resumes with null at once instead
                // of waiting out the timeout.
                if (cont.isActive) cont.resume(null)
            }
        }

    /**
     * Pulls a digits-only phone number out of a USSD response, preferring numbers whose
     * last nine digits start with 6 or 7.
     */
    private fun extractPhoneNumber(text: String): String? {
        // Matches a leading digit or '+' followed by at least eight digits or separators.
        // Separators count toward that length, which is why the digit count is checked again.
        val candidates = Regex("[+0-9][0-9 ./-]{8,}").findAll(text)
            .map { it.value.filter(Char::isDigit) }
            .filter { it.length >= 9 }
            .toList()
        // Example: "+34 612 345 678" becomes "34612345678", and its last nine digits "612345678"
        // start with 6, so it wins over earlier matches.
        return candidates.firstOrNull { it.takeLast(9).firstOrNull() == '6' || it.takeLast(9).firstOrNull() == '7' }
            ?: candidates.firstOrNull()
    }

    /**
     * Wi-Fi MAC, read via Device Owner APIs or the wlan0 interface and cached once found.
     * Returns [UNAVAILABLE] only when every source fails.
     */
    fun getWifiMac(context: Context): String {
        // Once a MAC is cached it is never read again. A blank stored value counts as a miss.
        cachedId(context, KEY_WIFI_MAC)?.let { return it }
        val mac = readWifiMacOnce(context)
        if (mac != null) {
            // The wlan0 path already yields uppercase hex; uppercasing the device-owner value
            // gives both sources the same cached form.
            val normalised = mac.uppercase()
            cacheId(context, KEY_WIFI_MAC, normalised)
            return normalised
        }
        // Still null in the current radio state; caller may retry / radio-toggle.
        MasterLogger.log(
            MasterLogger.Level.WARN,
            MasterLogger.Component.SYSTEM_HEALTH,
            "device_hw_info",
            "wifi_mac_unavailable",
            mapOf("reason" to "dpm_null_and_wlan0_down")
        )
        return UNAVAILABLE
    }

    /**
     * One read attempt, no radio toggling. Returns the MAC or null if it isn't
     * readable in the current radio state.
     */
    @Suppress("NewApi")
    private fun readWifiMacOnce(context: Context): String? {
        // Primary: Device Owner readable hardware IDs.
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            if (dpm != null && dpm.isDeviceOwnerApp(context.packageName)) {
                val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
                val mac = dpm.getWifiMacAddress(admin)
                // The masked placeholder is treated as not found, so the wlan0 read is tried next.
                if (!mac.isNullOrBlank() && !mac.equals(MASKED_MAC, ignoreCase = true)) {
                    return mac
                }
            }
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                "device_hw_info",
                "wifi_mac_dpm_failed",
                mapOf("error" to e.message.toString())
            )
        }
        // Fallback: wlan0 MAC direct from the network interface.
        return readInterfaceMac("wlan0")
    }

    /**
     * Wi-Fi MAC with radio-toggle fallback: read → if unavailable and the radio is off,
     * briefly turn Wi-Fi on, poll for the MAC, then turn the radio off again. Cached once
     * resolved. Returns [UNAVAILABLE] if the MAC can't be read within the settle timeout.
     */
    suspend fun resolveWifiMac(context: Context): String {
        // A cached or directly readable MAC returns here without touching the radio.
        getWifiMac(context).let { if (it != UNAVAILABLE) return it }

        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return UNAVAILABLE
        // Radio already on: don't toggle it.
        if (wm.isWifiEnabled) return UNAVAILABLE

        // Returning before the try means a radio that failed to turn on is never switched off by
        // the finally.
        if (!NetworkManager.setWifiEnabled(context, true)) return UNAVAILABLE
        // The finally turns the radio off on success, on timeout and on coroutine cancellation.
        try {
            // elapsedRealtime is monotonic, so wall-clock changes don't stretch the window. The
            // window allows about twenty reads, 10000 / 500.
            val deadline = SystemClock.elapsedRealtime() + RADIO_SETTLE_TIMEOUT_MS
            while (SystemClock.elapsedRealtime() < deadline) {
                readWifiMacOnce(context)?.let { mac ->
                    val normalised = mac.uppercase()
                    cacheId(context, KEY_WIFI_MAC, normalised)
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "device_hw_info",
                        "wifi_mac_resolved_via_radio_toggle",
                        mapOf("mac" to normalised)
                    )
                    return normalised
                }
                delay(RADIO_POLL_INTERVAL_MS)
            }
        } finally {
            // Turn the radio back off.
            NetworkManager.setWifiEnabled(context, false)
        }
        return UNAVAILABLE
    }

    private fun readInterfaceMac(interfaceName: String): String? = try {
        val intf = NetworkInterface.getByName(interfaceName) ?: return null
        val bytes = intf.hardwareAddress ?: return null
        // %02X prints each byte as two unsigned hex digits, so -1 becomes "FF". An empty address
        // yields "" and is rejected below.
        val mac = bytes.joinToString(":") { "%02X".format(it) }
        if (mac.isNotBlank() && !mac.equals(MASKED_MAC, ignoreCase = true)) mac else null
    } catch (_: Exception) {
        null
    }

    private fun hasPhonePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    private fun cachedId(context: Context, key: String): String? {
        val prefs = context.getSharedPreferences(HW_ID_PREFS, Context.MODE_PRIVATE)
        return prefs.getString(key, null)?.takeIf { it.isNotBlank() }
    }

    private fun cacheId(context: Context, key: String, value: String) {
        context.getSharedPreferences(HW_ID_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key, value)
            .apply()
    }
}
