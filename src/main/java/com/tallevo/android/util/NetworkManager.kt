package com.tallevo.android.util

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import java.net.Inet4Address

/**
 * Network observability (cellular, Wi-Fi, Bluetooth state) plus the mobile-data and
 * Wi-Fi radio toggles and the system settings screens used to change them by hand.
 *
 * The mobile-data toggle uses the Device-Owner path (DevicePolicyManager.setGlobalSetting
 * on "mobile_data") with a reflection fallback; the outcome is verified afterwards.
 *
 * All state readers are null-safe and never throw; a failed read returns an
 * "unavailable" value rather than crashing the service.
 */
object NetworkManager {

    private const val TAG = "NetworkManager"

    /** Placeholder for unreadable values, and the redaction sentinel for location-gated SSID/BSSID. */
    const val UNAVAILABLE = "unavailable"
    const val REDACTED = "hidden (no location permission)"

    data class CellularInfo(
        val operatorName: String,
        val simOperatorName: String,
        val networkType: String,       // "5G (NR)" / "4G (LTE)" / "3G" / "2G" / "unavailable"
        val dataState: String,         // "connected" / "disconnected" / "suspended" / "connecting"
        val dataEnabled: Boolean,      // user/system data switch
        val roaming: Boolean,
        val signalDescription: String, // SIM state description
        /** Cellular override-APN set via Device Owner.
         *  One of: "none", "n/a (not Device Owner)", "unavailable", "<APN names> (enabled|DISABLED)". */
        val overrideApn: String
    )

    data class WifiInfo(
        val enabled: Boolean,
        val connected: Boolean,
        val ssid: String,              // surrounding quotes stripped; may be REDACTED or UNAVAILABLE
        val bssid: String,
        val ipAddress: String,         // dotted-quad from LinkProperties, or UNAVAILABLE
        val linkSpeedMbps: Int,
        val rssiDbm: Int
    )

    private fun emptyCellular() = CellularInfo(
        operatorName = UNAVAILABLE, simOperatorName = UNAVAILABLE,
        networkType = UNAVAILABLE, dataState = UNAVAILABLE,
        dataEnabled = false, roaming = false, signalDescription = UNAVAILABLE,
        overrideApn = UNAVAILABLE
    )

    /**
     * Never throws. Any failure after the TelephonyManager lookup is logged and yields
     * emptyCellular(), so one bad field blanks every field.
     */
    fun getCellularInfo(context: Context): CellularInfo = try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return emptyCellular()
        CellularInfo(
            operatorName = tm.networkOperatorName?.takeIf { it.isNotBlank() } ?: UNAVAILABLE,
            simOperatorName = tm.simOperatorName?.takeIf { it.isNotBlank() } ?: UNAVAILABLE,
            networkType = describeNetworkType(tm),
            dataState = describeDataState(tm.dataState),
            dataEnabled = isMobileDataEnabled(context),
            roaming = try { tm.isNetworkRoaming } catch (e: Exception) { false },
            signalDescription = describeSimState(tm.simState),
            overrideApn = describeOverrideApn(context)
        )
    } catch (e: Exception) {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "cellular_info_failed", mapOf("error" to e.message.toString()))
        emptyCellular()
    }

    /** Read the Device-Owner override-APN set so that the privileged APN setting is observable.
     *  A failed read (e.g. SecurityException) is logged and reported as UNAVAILABLE. */
    private fun describeOverrideApn(context: Context): String = try {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return UNAVAILABLE
        // getOverrideApns is called only after this check. Non-owner devices get a fixed text
        // instead of a logged failure.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return "n/a (not Device Owner)"
        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        val apns = dpm.getOverrideApns(admin)
        // An APN with a null name is listed as "?". The enabled flag applies to the whole set, not
        // to each entry.
        if (apns.isEmpty()) "none"
        else apns.joinToString(", ") { it.apnName ?: "?" } +
            " (" + (if (dpm.isOverrideApnEnabled(admin)) "enabled" else "DISABLED") + ")"
    } catch (e: Exception) {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "override_apn_read_failed", mapOf("error" to e.message.toString()))
        UNAVAILABLE
    }

    /** Mobile-data enabled per TelephonyManager (no location/extra perms needed). */
    fun isMobileDataEnabled(context: Context): Boolean = try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        tm?.isDataEnabled ?: false
    } catch (e: Exception) {
        false
    }

    /** True if the active default network is Wi-Fi with internet capability. */
    fun isActiveNetworkWifi(context: Context): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        // Wi-Fi transport alone is not enough. A Wi-Fi network lacking internet capability returns
        // false.
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (e: Exception) {
        false
    }

    /**
     * Transport of the active default network: "wifi", "cellular", "ethernet", "other",
     * or "none" when there is no active network or it cannot be read.
     */
    fun activeNetworkTransport(context: Context): String = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        when {
            // Checks run in order, so a network with both Wi-Fi and cellular transports reports
            // "wifi".
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    } catch (e: Exception) {
        "none"
    }

    /**
     * True when this app is the Device Owner. Device-Owner is required for the
     * programmatic mobile-data toggle and the Lock Task allowlist changes.
     */
    fun isDeviceOwner(context: Context): Boolean = try {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        dpm?.isDeviceOwnerApp(context.packageName) == true
    } catch (e: Exception) {
        false
    }

    /**
     * Turn mobile data on/off. Returns true if the observable state, as read by
     * [isMobileDataEnabled] afterwards, matches the requested one.
     *
     * Path 1: Device Owner — DevicePolicyManager.setGlobalSetting "mobile_data".
     *         Requires [TallevoDeviceAdminReceiver] registered as Device Owner.
     * Path 2: reflection on TelephonyManager.setDataEnabled.
     */
    @Suppress("PrivateApi")
    fun setMobileDataEnabled(context: Context, enabled: Boolean): Boolean {
        var attempted = false
        // Used only in the result log.
        val before = isMobileDataEnabled(context)

        // Path 1 — Device Owner.
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            if (dpm != null && dpm.isDeviceOwnerApp(context.packageName)) {
                val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
                dpm.setGlobalSetting(admin, "mobile_data", if (enabled) "1" else "0")
                attempted = true
            }
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "mobile_data_dpm_failed", mapOf("enabled" to enabled.toString(), "error" to e.message.toString()))
        }

        // Path 2 — reflection fallback (best-effort).
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm != null) {
                // Runs even when path 1 already succeeded. attempted becomes true if either path
                // completed without throwing.
                val m = TelephonyManager::class.java.getDeclaredMethod("setDataEnabled", java.lang.Boolean.TYPE)
                m.isAccessible = true
                m.invoke(tm, enabled)
                attempted = true
            }
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "mobile_data_reflection_failed", mapOf("enabled" to enabled.toString(), "error" to e.message.toString()))
        }

        // Verify the observable outcome.
        var after = isMobileDataEnabled(context)
        // Only a mismatch triggers the wait, so this blocks the calling thread for up to 600 ms
        // and should not be called from the main thread.
        if (after != enabled) {
            // Give the change a moment to propagate before declaring failure.
            try { Thread.sleep(600) } catch (e: InterruptedException) {}
            after = isMobileDataEnabled(context)
        }
        // Based solely on observed state. If data was already in the requested state, this is true
        // even when neither path ran.
        val applied = (after == enabled)
        MasterLogger.log(
            if (applied) MasterLogger.Level.INFO else MasterLogger.Level.WARN,
            MasterLogger.Component.SYSTEM_HEALTH, TAG, "mobile_data_toggle_result",
            mapOf("requested" to enabled.toString(), "before" to before.toString(),
                  "after" to after.toString(), "attempted" to attempted.toString(), "applied" to applied.toString())
        )
        return applied
    }

    /**
     * Open the system screen where mobile data can be turned on/off. Candidates are tried
     * in order; the first one that resolves to an Activity and starts is used.
     *
     * The resolved settings packages are allowlisted in this Device-Owner app's Lock Task
     * packages while the screen is open: in Lock Task mode, activities not on the allowlist
     * cannot be brought to the front.
     */
    fun openMobileDataSettings(context: Context): Boolean {
        // Tried from most specific to most general. ACTION_SETTINGS is last because it always
        // leads to the top-level screen.
        return openSystemSettings(context, "mobile_data", listOf(
            Settings.ACTION_DATA_ROAMING_SETTINGS,
            Settings.ACTION_NETWORK_OPERATOR_SETTINGS,
            Settings.ACTION_DATA_USAGE_SETTINGS,
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS
        ))
    }

    /** Same mechanism for the Wi-Fi panel. */
    fun openWifiSettings(context: Context): Boolean {
        return openSystemSettings(context, "wifi", listOf(
            Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS
        ))
    }

    /**
     * Holds the ORIGINAL lock-task allowlist while the settings screen is up, so
     * [restoreLockTaskAllowListIfPending] can put it back. Cleared after restore.
     *
     * SAFETY NET: if our Activity never resumes, the allowlist would stay widened. A
     * safety-net runnable restores it after 5 min regardless.
     */
    private var pendingAllowListRestore: Array<String>? = null
    /**
     * Bound to the main looper, so the safety net runs on the main thread whichever thread opened
     * the screen.
     */
    private val restoreHandler = Handler(Looper.getMainLooper())
    private var safetyNetRestore: Runnable? = null
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private const val ALLOWLIST_RESTORE_SAFETY_NET_MS = 5 * 60 * 1000L

    /**
     * Resolve each settings Intent to an explicit component, temporarily add the owning
     * packages to the LockTask allowlist (when Device Owner), and start the first candidate
     * that launches. If nothing resolves, the actions are fired unresolved as a last resort.
     * Every attempt is logged.
     */
    private fun openSystemSettings(context: Context, label: String, actions: List<String>): Boolean {
        data class Candidate(val action: String, val component: ComponentName, val pkg: String)

        val pm = context.packageManager

        val candidates = actions.mapNotNull { action ->
            try {
                // Flags 0: this returns the system's single best match for the action, or null
                // when no Activity handles it. Unresolved actions are dropped here.
                val resolved = pm.resolveActivity(Intent(action), 0)?.activityInfo ?: return@mapNotNull null
                Candidate(action, ComponentName(resolved.packageName, resolved.name), resolved.packageName)
            } catch (e: Exception) {
                null
            }
        }

        widenLockTaskAllowList(context, label, candidates.map { it.pkg })

        var launched = false
        for (c in candidates) {
            try {
                val intent = Intent(c.action)
                    .setComponent(c.component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "settings_opened", mapOf("screen" to label, "action" to c.action, "component" to c.component.flattenToShortString()))
                launched = true
                break
            } catch (e: Exception) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "settings_open_attempt_failed", mapOf("screen" to label, "action" to c.action, "error" to e.message.toString()))
            }
        }
        // Last resort: fire by action alone and let the system route it (no resolve → blind).
        if (!launched && candidates.isEmpty()) {
            for (action in actions) {
                try {
                    context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    launched = true
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                        "settings_opened", mapOf("screen" to label, "action" to action, "component" to "unresolved"))
                    break
                } catch (e: Exception) { /* next action */ }
            }
        }
        if (!launched) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "settings_open_failed", mapOf("screen" to label))
        }

        // The result reflects only whether an Activity started. The allowlist may have been
        // widened even when this returns false, and the safety net still restores it.
        return launched
    }

    /**
     * Widen the lock-task allowlist with [pkgs] (plus this app, Settings and Phone) while a system
     * screen is up, and arm the 5-minute safety net. Used by the settings screens here and by
     * [KioskModeManager] for system dialogs. Returns true when the allowlist was widened.
     */
    internal fun widenLockTaskAllowList(context: Context, label: String, pkgs: List<String>): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        // A failing Device-Owner check counts as not Device Owner, so the allowlist is left alone.
        val isDo = dpm != null && try { dpm.isDeviceOwnerApp(context.packageName) } catch (e: Exception) { false }
        // Remember the pre-open allowlist ONLY if not already widened (a second opener must not
        // capture the already-widened set as "original").
        var allowlistWidened = false
        if (isDo && dpm != null) {
            try {
                // Capture the original list only when no restore is pending. A second open before
                // restore would otherwise record the already-widened set as "original", and the
                // widening would never be undone.
                if (pendingAllowListRestore == null) {
                    pendingAllowListRestore = dpm.getLockTaskPackages(admin)
                }
                // Read the current list again rather than reuse the saved original. On a second
                // open this builds on the earlier widening instead of dropping it.
                val packages = (dpm.getLockTaskPackages(admin).toMutableSet().apply {
                    add(context.packageName)   // keep ourselves reachable when focus comes back
                    // These two packages are added whenever the app is Device Owner, even if no
                    // candidate resolved to them.
                    add("com.android.settings")
                    add("com.android.phone")
                    addAll(pkgs)
                }).toTypedArray()
                // setLockTaskPackages replaces the whole allowlist, so the set passed here must
                // include every package that should stay allowed.
                dpm.setLockTaskPackages(admin, packages)
                allowlistWidened = true
            } catch (e: Exception) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                    "locktask_allowlist_failed", mapOf("screen" to label, "error" to e.message.toString()))
            }
        }

        // Safety net: restore the allowlist after a while even if our Activity never resumes.
        if (allowlistWidened) {
            // The delayed runnable holds the application context, not the caller's, so a possibly
            // short-lived Activity context is not kept for 5 minutes.
            val appCtx = context.applicationContext
            // Cancel any earlier safety net so only one is pending. Each successful widening
            // restarts the full 5-minute window.
            safetyNetRestore?.let { restoreHandler.removeCallbacks(it) }
            val net = Runnable { restoreAllowListNow(appCtx, "safety_net") }
            safetyNetRestore = net
            restoreHandler.postDelayed(net, ALLOWLIST_RESTORE_SAFETY_NET_MS)
        }
        return allowlistWidened
    }

    /** Called when our app is back in front, so the original allowlist is put back. */
    fun restoreLockTaskAllowListIfPending(context: Context) = restoreAllowListNow(context, "app_resumed")

    private fun restoreAllowListNow(context: Context, reason: String) {
        // Also cancels the safety net, so whichever of resume or timeout comes first does the
        // restore, and the other finds nothing pending.
        val original = pendingAllowListRestore ?: return   // safe on every call when nothing pending
        safetyNetRestore?.let { restoreHandler.removeCallbacks(it) }
        safetyNetRestore = null
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
            dpm.setLockTaskPackages(ComponentName(context, TallevoDeviceAdminReceiver::class.java), original)
            // Cleared only after the platform call succeeds. On failure the saved list stays for
            // the next resume or open, but the safety net has already been cancelled.
            pendingAllowListRestore = null
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "locktask_allowlist_restored", mapOf("reason" to reason))
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "locktask_allowlist_restore_failed", mapOf("reason" to reason, "error" to e.message.toString()))
            // pendingAllowListRestore kept so the next occasion can retry.
        }
    }

    /** Wi-Fi radio state + THIS device's connected Wi-Fi network. */
    fun getWifiInfo(context: Context): WifiInfo = try {
        val app = context.applicationContext
        val wm = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wm == null) emptyWifi() else {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // First network with a Wi-Fi transport.
            var wifiNet: Network? = null
            if (cm != null) {
                // This checks all networks, not just the default one, and ignores internet
                // capability. A Wi-Fi network without internet still counts as connected here,
                // unlike in isActiveNetworkWifi.
                for (n in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(n)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { wifiNet = n; break }
                }
            }
            val connected = wifiNet != null
            @Suppress("DEPRECATION")
            val info = wm.connectionInfo   // SSID/BSSID/linkSpeed/rssi fields are deprecated, still readable
            var ssid: String? = null
            if (info != null) {
                val raw = info.ssid
                if (raw != null) {
                    // Strips at most one quote from each end. An unquoted SSID passes through
                    // unchanged.
                    val trimmed = raw.removePrefix("\"").removeSuffix("\"")
                    // "<unknown ssid>" and "0x" are treated as unreadable. With a Wi-Fi network
                    // present, the field becomes REDACTED, otherwise UNAVAILABLE.
                    if (trimmed.isNotBlank() && trimmed != "<unknown ssid>" && trimmed != "0x") ssid = trimmed
                }
            }
            val ipv4 = wifiIpv4(cm, wifiNet)
            WifiInfo(
                enabled = wm.isWifiEnabled,
                connected = connected,
                ssid = ssid ?: if (connected) REDACTED else UNAVAILABLE,
                bssid = info?.bssid?.takeIf { it.isNotBlank() && it != "02:00:00:00:00:00" }
                    ?: if (connected) REDACTED else UNAVAILABLE,
                ipAddress = ipv4 ?: UNAVAILABLE,
                linkSpeedMbps = info?.linkSpeed ?: -1,
                rssiDbm = info?.rssi ?: 0
            )
        }
    } catch (e: Exception) {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "wifi_info_failed", mapOf("error" to e.message.toString()))
        emptyWifi()
    }

    private fun wifiIpv4(cm: ConnectivityManager?, wifiNet: Network?): String? {
        val lp = cm?.getLinkProperties(wifiNet ?: return null) ?: return null
        // Only IPv4 is reported. An IPv6-only Wi-Fi link gives null, shown as UNAVAILABLE.
        return lp.linkAddresses.map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }?.hostAddress
    }

    /**
     * Positional arguments in WifiInfo order. -1 link speed and 0 RSSI are the "no reading"
     * values, the same as when connectionInfo is null.
     */
    private fun emptyWifi() = WifiInfo(false, false, UNAVAILABLE, UNAVAILABLE, UNAVAILABLE, -1, 0)

    /**
     * Toggle the Wi-Fi RADIO. Returns the result of WifiManager.setWifiEnabled, i.e. true
     * if the request was applied; a blocked change is a return value, not an exception.
     */
    fun setWifiEnabled(context: Context, enabled: Boolean): Boolean {
        return try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return false
            // A false result is a normal outcome, logged at INFO. Only thrown exceptions are
            // logged as failures.
            @Suppress("DEPRECATION")
            val applied = wm.setWifiEnabled(enabled)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "wifi_radio_toggled", mapOf("enabled" to enabled.toString(), "applied" to applied.toString()))
            applied
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "wifi_radio_toggle_failed", mapOf("enabled" to enabled.toString(), "error" to e.message.toString()))
            false
        }
    }

    // ── Bluetooth enablement ─────────────────────────────────────────────────────

    fun isBluetoothEnabled(context: Context): Boolean = try {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bm?.adapter?.isEnabled == true
    } catch (e: Exception) { false }

    /**
     * Enable the Bluetooth adapter via adapter.enable() if it is off. Returns true if an
     * adapter exists and enabling was initiated or not needed (the actual ON transition is
     * verified by [isBluetoothEnabled]).
     */
    @SuppressLint("MissingPermission")
    fun ensureBluetoothEnabled(context: Context): Boolean = try {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // Returns false when there is no adapter, or when enable() is refused or fails to start
        // the transition.
        val adapter = bm?.adapter ?: return false
        if (adapter.isEnabled) true else {
            adapter.enable()   // takes effect asynchronously; false if the request was not initiated
        }
    } catch (e: Exception) {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "bt_enable_failed", mapOf("error" to e.message.toString()))
        false
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    private fun describeNetworkType(tm: TelephonyManager): String = try {
        // Falls back to the voice network type when the data type is unknown. For example, a
        // device with data off but on LTE voice still shows "4G (LTE)".
        val type = tm.dataNetworkType.takeIf { it != TelephonyManager.NETWORK_TYPE_UNKNOWN }
            ?: tm.voiceNetworkType
        when (type) {
            TelephonyManager.NETWORK_TYPE_NR -> "5G (NR)"
            TelephonyManager.NETWORK_TYPE_LTE -> "4G (LTE)"
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD -> "3G"
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
            else -> UNAVAILABLE
        }
    } catch (e: Exception) {
        UNAVAILABLE
    }

    private fun describeDataState(state: Int) = when (state) {
        TelephonyManager.DATA_CONNECTED -> "connected"
        TelephonyManager.DATA_DISCONNECTED -> "disconnected"
        TelephonyManager.DATA_SUSPENDED -> "suspended"
        TelephonyManager.DATA_CONNECTING -> "connecting"
        else -> UNAVAILABLE
    }

    private fun describeSimState(state: Int) = when (state) {
        TelephonyManager.SIM_STATE_READY -> "ready"
        TelephonyManager.SIM_STATE_ABSENT -> "no SIM"
        TelephonyManager.SIM_STATE_NOT_READY -> "not ready"
        TelephonyManager.SIM_STATE_PIN_REQUIRED -> "PIN required"
        TelephonyManager.SIM_STATE_PUK_REQUIRED -> "PUK required"
        TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "network locked"
        TelephonyManager.SIM_STATE_PERM_DISABLED -> "disabled"
        else -> UNAVAILABLE
    }
}
