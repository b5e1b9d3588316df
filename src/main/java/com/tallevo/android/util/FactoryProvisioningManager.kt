/*
 * Runs a one-time device setup when the app is device owner: on a background thread it writes and
 * enables an override APN, turns off system location, hides listed preinstalled packages and sets
 * a black wallpaper. It then stores a done flag so later calls return at once. ensureApnConfigured
 * is a separate, repeatable check that calls the same configureApn only when the SIM is ready,
 * matches the expected operator code and the override is missing or disabled. repairDebloat
 * unhides a short list of packages. All steps report through MasterLogger, and a failing setup
 * step is logged without stopping the next.
 */
package com.tallevo.android.util

import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.telephony.TelephonyManager
import android.telephony.data.ApnSetting
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Provisionnage usine one-shot.
 *
 * Reserve au Device Owner (sinon no-op). Ordre :
 *   1. APN de la SIM (operateur 27007)
 *   2. GPS/localisation systeme OFF
 *   3. Bloatware en HIDE
 *   4. Fond d'ecran noir (1x1 px)
 *
 * Idempotent via flag SharedPreferences.
 */
object FactoryProvisioningManager {

    private const val TAG = "FactoryProvisioning"
    private const val PREFS = "factory_provisioning"
    /**
     * Key of the done flag. A stored true, written either after the thread finishes or on the
     * already-activated path, makes provisionOnceIfNeeded return before any other check.
     */
    private const val KEY_DONE = "provisioned_v3"

    // APN attendu pour la SIM de l'operateur 27007.
    private const val APN_OPERATOR = "27007"
    /**
     * Used both as the value written and as the key for finding an existing override in
     * getOverrideApns. After a rename, an old override is no longer found, and a second one is
     * added.
     */
    private const val APN_NAME = "objcobytel.com"
    private const val APN_ENTRY_NAME = "Bouygues Telecom"

    // Blocklist dure : jamais masquees.
    private val NEVER_HIDE = setOf(
        "com.tallevo.android",
        "com.oplus.camera",
        "com.oplus.battery",
        "com.oplus.phonemanager",
        "com.oplus.metis",
        "com.oplus.wallpapers",
        "com.android.phone",
        "com.android.systemui",
        "com.android.settings",
        "com.android.providers.telephony",
        "com.android.providers.settings",
        "com.android.packageinstaller",
        "com.google.android.permissioncontroller",
        "com.android.permissioncontroller"
    )

    // Packages masques (HIDE, reversible). Filtres par NEVER_HIDE a l'execution.
    private val DEBLOAT_PACKAGES = listOf(
        "com.android.chrome",
        "com.coloros.accessibilityassistant", "com.coloros.assistantscreen", "com.coloros.childrenspace",
        "com.coloros.floatassistant", "com.coloros.ocrscanner", "com.coloros.smartsidebar",
        "com.coloros.systemclone", "com.coloros.translate", "com.coloros.translate.engine",
        "com.coloros.weather.service", "com.google.android.apps.adm", "com.google.android.apps.bard",
        "com.google.android.apps.chromecast.app", "com.google.android.apps.docs",
        "com.google.android.apps.googleassistant", "com.google.android.apps.healthdata",
        "com.google.android.apps.maps", "com.google.android.apps.messaging", "com.google.android.apps.nbu.files",
        "com.google.android.apps.photos", "com.google.android.apps.subscriptions.red",
        "com.google.android.apps.tachyon", "com.google.android.apps.walletnfcrel",
        "com.google.android.apps.wellbeing", "com.google.android.apps.youtube.music", "com.google.android.calendar",
        "com.google.android.contacts", "com.google.android.dialer", "com.google.android.gm",
        "com.google.android.googlequicksearchbox", "com.google.android.projection.gearhead",
        "com.google.android.videos", "com.google.android.youtube", "com.google.ar.lens", "com.heytap.browser",
        "com.heytap.mcs", "com.heytap.pictorial", "com.microsoft.appmanager",
        "com.microsoftsdk.crossdeviceservicebroker", "com.netflix.mediaclient", "com.oneplus.account",
        "com.oneplus.backuprestore", "com.oneplus.brickmode", "com.oneplus.calculator", "com.oneplus.colorx",
        "com.oneplus.deskclock", "com.oneplus.filemanager", "com.oneplus.gallery", "com.oneplus.membership",
        "com.oneplus.note", "com.oneplus.oshare", "com.oneplus.soundrecorder", "com.oneplus.store",
        "com.oplus.games", "com.oplus.screenrecorder", "com.oplus.screenshot", "com.oppo.quicksearchbox",
        "com.heytap.market", "com.heytap.music", "com.heytap.themestore", "com.oplus.themestore",
        "com.heytap.quicksearchbox", "com.coloros.gamespaceui", "com.coloros.gamespace", "com.oplus.gamespace",
        "com.oneplus.gamespace", "com.nearme.gamecenter", "com.nearme.market", "com.oplus.melody",
        "com.oneplus.opbugreportlite", "com.oneplus.twspods", "com.oneplus.opsurveys", "com.oneplus.opreport",
        "net.oneplus.weather", "com.coloros.video", "net.oneplus.widget", "net.oneplus.forums",
        "com.oplus.riderMode", "com.google.android.feedback", "com.google.android.marvin.talkback",
        "com.google.android.apps.wallpaper", "com.google.android.apps.tips", "com.google.android.apps.restore"
    )

    // Packages a re-afficher s'ils ont ete masques.
    private val UNHIDE_PACKAGES = listOf(
        "com.heytap.accessory"
    )

    /**
     * Set to true by the first caller that passes every check. Later callers in the same process
     * return while it stays true.
     */
    private val running = AtomicBoolean(false)

    /**
     * Last key built by reportApnOutcome, kept only in memory. It starts null in each process, so
     * the first outcome after a restart is always logged.
     */
    @Volatile
    private var lastApnOutcome: String? = null

    /**
     * Tente le provisionnage une seule fois, sur un thread dedie.
     * Verifie le nIdDevice : si le device a deja ete active, il n'y a rien a provisionner.
     */
    fun provisionOnceIfNeeded(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Fast path: once the flag is stored, no system service or configuration is queried again.
        if (prefs.getBoolean(KEY_DONE, false)) return

        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return
        // APN overrides, package hiding and location control need device-owner rights. A non-owner
        // returns without setting the flag, so a later call checks again.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        
        // A null result counts as "0", not yet activated. Any other value, for example "42", skips
        // provisioning and stores the flag so this lookup is not repeated.
        val nIdDevice = ConfManager.getInstance(context).get("nIdDevice") ?: "0"
        if (nIdDevice != "0") {
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "factory_provisioning_skipped",
                mapOf("reason" to "already_activated", "nIdDevice" to nIdDevice)
            )
            prefs.edit().putBoolean(KEY_DONE, true).apply()
            return
        }

        // Only the caller that swaps false to true starts the thread. A concurrent call sees true
        // and returns.
        if (!running.compareAndSet(false, true)) return

        thread(name = "factory-provisioning") {
            // The thread keeps the application context rather than the context passed by the
            // caller.
            val ctx = context.applicationContext
            // Each step has its own runCatching, so an exception in one is logged under its own
            // event name and the following steps still run in this order.
            runCatching { configureApn(ctx) }.onFailure { logWarn("apn_failed", it.message) }
            runCatching { disableLocation(ctx) }.onFailure { logWarn("location_off_failed", it.message) }
            runCatching { debloat(ctx) }.onFailure { logWarn("debloat_failed", it.message) }
            runCatching { setBlackWallpaper(ctx) }.onFailure { logWarn("wallpaper_failed", it.message) }

            // Written after all four steps whether each succeeded or not, so a later call does not
            // retry a failed step.
            prefs.edit().putBoolean(KEY_DONE, true).apply()
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "factory_provisioning_done", mapOf("status" to "success")
            )
        }
    }

    /**
     * Watchdog APN : verifie que l'APN est present et actif, sinon le (re)configure.
     * Reserve au Device Owner, avec une SIM prete de l'operateur attendu.
     */
    fun ensureApnConfigured(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm == null) {
            reportApnOutcome("skipped", "no_device_policy_manager")
            return
        }
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            reportApnOutcome("skipped", "not_device_owner")
            return
        }
        // Garde operateur : ne jamais ecrire l'APN sur une SIM d'un autre operateur.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Without a TelephonyManager, the state falls back to unknown and the operator to an empty
        // string, and both fail the checks below.
        val simState = telephony?.simState ?: TelephonyManager.SIM_STATE_UNKNOWN
        val currentOperator = telephony?.simOperator.orEmpty()
        if (simState != TelephonyManager.SIM_STATE_READY) {
            reportApnOutcome("skipped", "sim_not_ready", simState, currentOperator)
            return
        }
        // The whole simOperator string must equal the expected code. A ready SIM with any other
        // code is left untouched and reported as foreign_sim.
        if (currentOperator != APN_OPERATOR) {
            reportApnOutcome("skipped", "foreign_sim", simState, currentOperator)
            return
        }
        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        // Needs both an override with the expected name and overrides switched on. An entry that
        // exists but is disabled still goes to configureApn, which updates it and re-enables
        // overrides.
        val apnActive = dpm.getOverrideApns(admin)
            .any { it.apnName == APN_NAME } && dpm.isOverrideApnEnabled(admin)
        if (apnActive) {
            // Etat nominal : journalise une seule fois grace a la deduplication.
            reportApnOutcome("already_configured", APN_NAME, simState, currentOperator)
            return
        }
        // Failures here are logged as apn_failed warnings through logWarn, not through
        // reportApnOutcome, so they are not deduplicated.
        runCatching { configureApn(context) }
            .onFailure { logWarn("apn_failed", it.message) }
    }

    /**
     * Joins all four values into one key. With the defaults, the not-owner case gives
     * "skipped/not_device_owner/0/", since SIM_STATE_UNKNOWN is 0. The same key twice in a row is
     * logged once, but a change in SIM state or operator logs again even with the same status.
     */
    private fun reportApnOutcome(status: String, reason: String, simState: Int = TelephonyManager.SIM_STATE_UNKNOWN, simOperator: String = "") {
        val outcome = "$status/$reason/$simState/$simOperator"
        if (outcome == lastApnOutcome) return
        lastApnOutcome = outcome
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "apn_watchdog",
            mapOf(
                "status" to status,
                "reason" to reason,
                "sim_state" to simState.toString(),
                "sim_operator" to simOperator.ifEmpty { "none" },
                "expected_operator" to APN_OPERATOR
            )
        )
    }

    /**
     * Re-affiche les packages de UNHIDE_PACKAGES s'ils ont ete masques.
     */
    fun repairDebloat(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        for (pkg in UNHIDE_PACKAGES) {
            val restored = try {
                // The continue inside try skips logging for packages that are not hidden, so only
                // packages found hidden produce an entry. An exception from either call is logged
                // as restored=false.
                if (!dpm.isApplicationHidden(admin, pkg)) continue
                dpm.setApplicationHidden(admin, pkg, false)
            } catch (_: Exception) {
                false
            }
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "debloat_repaired", mapOf("package" to pkg, "restored" to restored.toString())
            )
        }
    }

    // --- APN -----------------------------------------------------------------

    private fun configureApn(context: Context) {
        // A hard cast, so a missing service throws. Both callers wrap this method in runCatching
        // and log that as apn_failed.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        // The default-type APN uses IPv4 for home and roaming and is tagged with the expected
        // operator code.
        val apn = ApnSetting.Builder()
            .setEntryName(APN_ENTRY_NAME)
            .setApnName(APN_NAME)
            .setOperatorNumeric(APN_OPERATOR)
            .setApnTypeBitmask(ApnSetting.TYPE_DEFAULT)
            .setProtocol(ApnSetting.PROTOCOL_IP)
            .setRoamingProtocol(ApnSetting.PROTOCOL_IP)
            .setCarrierEnabled(true)
            .build()

        // Met a jour l'override existant plutot que d'en ajouter un second.
        val existing = dpm.getOverrideApns(admin).firstOrNull { it.apnName == APN_NAME }
        // updateOverrideApn returns a Boolean, and addOverrideApn returns the new id or -1 on
        // failure. Both branches therefore end as a Boolean: an id of 3 gives true, and -1 gives
        // false.
        val applied = if (existing != null) {
            dpm.updateOverrideApn(admin, existing.id, apn)
        } else {
            dpm.addOverrideApn(admin, apn) >= 0
        }
        // Runs whatever applied says. The log keeps applied and the mode, so a failed write stays
        // visible next to an enabled switch.
        dpm.setOverrideApnsEnabled(admin, true)
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "apn_configured", mapOf(
                "apn" to APN_NAME, "applied" to applied.toString(),
                "mode" to if (existing != null) "updated" else "added"
            )
        )
    }

    // --- Localisation OFF ----------------------------------------------------

    private fun disableLocation(context: Context) {
        // setLocationEnabled = API 30+. Avant : on sort silencieusement.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Reached only on API 30 and above. Below that the method returns earlier and logs
        // nothing, so no location_disabled entry appears.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        dpm.setLocationEnabled(admin, false)
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "location_disabled", mapOf("reason" to "fleet_norm_setup_guide")
        )
    }

    // --- Debloat -------------------------------------------------------------

    private fun debloat(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        var hidden = 0
        var skipped = 0
        // distinct() drops repeated names, so each package is tried once and the listed count
        // matches the loop. NEVER_HIDE wins, so a name in both sets only raises skipped.
        for (pkg in DEBLOAT_PACKAGES.distinct()) {
            if (pkg in NEVER_HIDE) { skipped++; continue }
            // A false return or an exception both count as skipped. Each name raises exactly one
            // counter, so hidden plus skipped equals listed.
            val ok = try { dpm.setApplicationHidden(admin, pkg, true) } catch (_: Exception) { false }
            if (ok) hidden++ else skipped++
        }
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "debloat_complete", mapOf("hidden" to hidden, "skipped" to skipped, "listed" to DEBLOAT_PACKAGES.distinct().size)
        )
    }

    // --- Fond d'ecran noir ---------------------------------------------------

    private fun setBlackWallpaper(context: Context) {
        // A single opaque black pixel, which takes 4 bytes in ARGB_8888.
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, Color.BLACK)
        // No crop hint and allowBackup false. The two flags set the same image for the home and
        // lock screens in one call.
        WallpaperManager.getInstance(context).setBitmap(
            bitmap, null, false,
            WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
        )
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "wallpaper_set", mapOf("color" to "black")
        )
    }

    /**
     * A null exception message is logged as "unknown".
     */
    private fun logWarn(event: String, error: String?) {
        MasterLogger.log(
            MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            event, mapOf("error" to (error ?: "unknown"))
        )
    }
}
