package com.tallevo.android.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.tallevo.android.receiver.RollbackReceiver
import java.io.File

/**
 * Automatic rollback bookkeeping for APK updates.
 *
 * State (in the `ota_prefs` SharedPreferences):
 *   - `rollback_armed` (Boolean): an unverified update is in flight/just got
 *     installed. While ARMED every [onBootAttempt] call counts as an attempt;
 *     [confirmHealthy], [abortArmedInstall] and [clearAfterRollback] clear it.
 *   - `pending_sha256` (String?): the SHA-256 the freshly installed APK is
 *     expected to report. [tryConfirm] only confirms when the recomputed
 *     SHA-256 of the installed APK equals this value.
 *   - `pending_version`/`previous_good_version`: metadata for the target and
 *     the previous-good version.
 *   - `boot_guard` SharedPreferences holds `boot_attempts` (Int), incremented
 *     by [onBootAttempt] while ARMED.
 *
 * A copy of the running APK (`rollback/previous-good.apk`) is stashed by
 * [prepareForUpdate] so a local rollback can re-install it.
 *
 * A deadman alarm ([RollbackReceiver]) fires after [ROLLBACK_TIMEOUT_MS]
 * unless it is disarmed first; the boot-attempt counter signals a rollback
 * once [BOOT_ATTEMPT_LIMIT] attempts are reached.
 */
object RollbackManager {

    private const val TAG = "RollbackManager"

    private const val OTA_PREFS = "ota_prefs"
    private const val GUARD_PREFS = "boot_guard"

    private const val KEY_ROLLBACK_ARMED = "rollback_armed"
    private const val KEY_PENDING_SHA = "pending_sha256"
    private const val KEY_PENDING_VERSION = "pending_version"
    private const val KEY_PREV_VERSION = "previous_good_version"
    /**
     * Lives in boot_guard, not ota_prefs, so it is reset and committed separately from the armed
     * flag.
     */
    private const val KEY_BOOT_ATTEMPTS = "boot_attempts"
    private const val KEY_ROLLED_BACK_FROM = "rolled_back_from"

    private const val STASH_DIR = "rollback"
    private const val STASH_APK = "previous-good.apk"

    /** Deadman timeout: 10 minutes. */
    const val ROLLBACK_TIMEOUT_MS = 10 * 60 * 1000L

    /** Delay before confirming health (90 s). */
    const val CONFIRM_DELAY_MS = 90_000L

    const val BOOT_ATTEMPT_LIMIT = 3

    /** Deadman alarm action. */
    const val ACTION_ROLLBACK = "com.tallevo.android.ROLLBACK_DEADMAN"
    /**
     * Shared by arm and disarm so both resolve to the same PendingIntent.
     */
    private const val DEADMAN_REQUEST_CODE = 9100

    // ── Accessors ─────────────────────────────────────────────────────────────

    private fun otaPrefs(context: Context) =
        context.getSharedPreferences(OTA_PREFS, Context.MODE_PRIVATE)

    private fun guardPrefs(context: Context) =
        context.getSharedPreferences(GUARD_PREFS, Context.MODE_PRIVATE)

    fun stashFile(context: Context): File {
        // mkdirs runs on every call, including the delete paths, so callers never need to check
        // that the directory exists.
        val dir = File(context.filesDir, STASH_DIR).apply { mkdirs() }
        return File(dir, STASH_APK)
    }

    fun isArmed(context: Context): Boolean =
        otaPrefs(context).getBoolean(KEY_ROLLBACK_ARMED, false)

    fun pendingSha(context: Context): String? =
        otaPrefs(context).getString(KEY_PENDING_SHA, null)

    fun previousGoodVersion(context: Context): String? =
        otaPrefs(context).getString(KEY_PREV_VERSION, null)

    // ── Local-rollback feasibility ────────────────────────────────────────────

    /**
     * Detect whether the running build can perform a local downgrade.
     *
     * On API 31+ a downgrade is only treated as possible for:
     *   • a user-debug / engineering build (`Build.TYPE` = "userdebug"/"eng"), OR
     *   • a debuggable package (`FLAG_DEBUGGABLE` set on the ApplicationInfo).
     *
     * @return true when a local downgrade CAN succeed; false when it will be
     *         refused. Returns true (permissive) on API < 31.
     */
    fun canSilentlyDowngrade(context: Context): Boolean {
        // Below API 31 this returns true without checking the build or package flags.
        if (android.os.Build.VERSION.SDK_INT < 31) return true
        val debuggable =
            (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val engineeringBuild = android.os.Build.TYPE == "userdebug" || android.os.Build.TYPE == "eng"
        return debuggable || engineeringBuild
    }

    // ── Update boundary hooks ─────────────────────────────────────────────────

    /**
     * Called BEFORE installing a new version. Stashes the running APK for
     * local downgrade, arms rollback state + deadman timer, records both the
     * expected SHA and the previous-good version, and resets the boot attempt
     * counter.
     *
     * @param expectedSha256 the SHA the new APK will report (may be null).
     * @param targetVersion  the version label being installed (e.g. "1.2.0").
     * @return true when a local rollback stash was written; false when no
     *         stash is available.
     */
    fun prepareForUpdate(context: Context, expectedSha256: String?, targetVersion: String): Boolean {
        // The stash is taken before arming, but arming still happens when it fails; the false
        // return is the only signal that no local copy exists.
        val stashed = stashRunningApk(context)
        // Read here, before the install, so it names the version currently running rather than the
        // target.
        val prevVersion = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) { "unknown" }
        otaPrefs(context).edit()
            .putBoolean(KEY_ROLLBACK_ARMED, true)
            .putString(KEY_PENDING_SHA, expectedSha256)
            .putString(KEY_PENDING_VERSION, targetVersion)
            .putString(KEY_PREV_VERSION, prevVersion)
            .remove(KEY_ROLLED_BACK_FROM)
            .apply()
        // commit() writes to disk before returning, so the counter is already zero if the process
        // dies before the new version starts.
        guardPrefs(context).edit().putInt(KEY_BOOT_ATTEMPTS, 0).commit()
        armDeadman(context)
        Log.i(TAG, "prepareForUpdate: target=$targetVersion prev=$prevVersion stashed=$stashed sha=${expectedSha256?.take(12)}")
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "prepare_for_update", mapOf("target" to targetVersion, "previous" to prevVersion, "stashed" to stashed.toString()))
        if (!canSilentlyDowngrade(context)) {
            // A local downgrade will be refused by the OS on this build;
            // report it instead of pretending a rollback is possible.
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "local_rollback_degraded",
                mapOf(
                    "reason" to "non-debuggable release on API>=31 cannot downgrade",
                    "impact" to "auto-rollback to previous-good will be refused by the OS",
                    "recovery" to "roll-forward: publish a fix with a higher versionCode",
                ))
        }
        return stashed
    }

    /** Snapshot the currently-installed APK's bytes so a local rollback can
     *  reinstall it. Returns true on success. */
    private fun stashRunningApk(context: Context): Boolean {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            val src = File(info.applicationInfo.sourceDir)
            // overwrite = true replaces any stash left from an earlier update round.
            src.copyTo(stashFile(context), overwrite = true)
            true
        } catch (e: Exception) {
            Log.e(TAG, "stashRunningApk failed: ${e.message}")
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "stash_failed", mapOf("error" to e.message.toString()))
            false
        }
    }

    /**
     * Increments the boot attempt counter while armed. Returns true when the
     * limit is reached and a local rollback should be attempted.
     */
    fun onBootAttempt(context: Context): Boolean {
        // Boots while not armed never touch the counter, so it stays at whatever the last clear or
        // prepare left.
        if (!isArmed(context)) return false
        val attempts = guardPrefs(context).getInt(KEY_BOOT_ATTEMPTS, 0) + 1
        // Synchronous commit so a crash right after this call still sees the incremented count on
        // the next attempt.
        guardPrefs(context).edit().putInt(KEY_BOOT_ATTEMPTS, attempts).commit()
        // With a limit of 3, calls one and two return false and the third returns true; later
        // calls keep returning true (4 >= 3) until something clears the armed flag.
        val shouldRollback = attempts >= BOOT_ATTEMPT_LIMIT
        Log.w(TAG, "onBootAttempt: attempts=$attempts/$BOOT_ATTEMPT_LIMIT armed=true rollback=$shouldRollback")
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "boot_attempt", mapOf("attempts" to attempts.toString(), "limit" to BOOT_ATTEMPT_LIMIT.toString(),
                "rollback" to shouldRollback.toString()))
        return shouldRollback
    }

    /**
     * Try to CONFIRM the pending update. Confirms via [confirmHealthy] when
     * no expected SHA is recorded, or when the installed APK's recomputed
     * SHA-256 equals `pending_sha256` (case-insensitive).
     *
     * If the SHA mismatches, the armed state is left ON.
     */
    fun tryConfirm(context: Context) {
        if (!isArmed(context)) return
        val expected = pendingSha(context)
        val actual = installedSha(context)
        // Passing a null expectedSha256 to prepareForUpdate stores no hash, so confirmation then
        // depends only on the process reaching this point.
        if (expected == null) {
            Log.i(TAG, "tryConfirm: no expected sha, confirming on stability")
            confirmHealthy(context); return
        }
        // A null actual hash (read error) with a recorded expected hash counts as a mismatch.
        if (actual != null && actual.equals(expected, ignoreCase = true)) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "confirm_hash_ok", mapOf("sha" to actual.take(12)))
            confirmHealthy(context)
        } else {
            Log.e(TAG, "tryConfirm: hash mismatch expected=${expected.take(12)} actual=${actual?.take(12)} — leaving armed")
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "confirm_hash_mismatch", mapOf("expected" to expected.take(12), "actual" to (actual?.take(12) ?: "null")))
        }
    }

    /** The update proved healthy — release the net and clear the armed state. */
    fun confirmHealthy(context: Context) {
        // Disarmed before the flag is cleared, so the alarm is already cancelled by the time the
        // state reads as not armed.
        disarmDeadman(context)
        otaPrefs(context).edit()
            .putBoolean(KEY_ROLLBACK_ARMED, false)
            .remove(KEY_PENDING_SHA)
            .apply()
        // pending_version and previous_good_version are left in place after confirmation; only the
        // flag and hash are cleared.
        guardPrefs(context).edit().putInt(KEY_BOOT_ATTEMPTS, 0).apply()
        stashFile(context).delete()
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "update_confirmed", mapOf("status" to "healthy"))
    }

    /** Armed install failed/aborted — drop the safety net WITHOUT rolling back. */
    fun abortArmedInstall(context: Context) {
        // Unlike confirmHealthy and clearAfterRollback, this does nothing when not armed, so the
        // stash survives a stray abort.
        if (!isArmed(context)) return
        disarmDeadman(context)
        otaPrefs(context).edit()
            .putBoolean(KEY_ROLLBACK_ARMED, false)
            .remove(KEY_PENDING_SHA)
            .apply()
        guardPrefs(context).edit().putInt(KEY_BOOT_ATTEMPTS, 0).apply()
        stashFile(context).delete()
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "armed_install_aborted", mapOf("note" to "install failed/rejected; running version unchanged; net disarmed"))
    }

    /** A local rollback completed — clear the armed state and record the source version. */
    fun clearAfterRollback(context: Context, fromVersion: String?) {
        disarmDeadman(context)
        otaPrefs(context).edit()
            .putBoolean(KEY_ROLLBACK_ARMED, false)
            .remove(KEY_PENDING_SHA)
            .putString(KEY_ROLLED_BACK_FROM, fromVersion)
            .apply()
        guardPrefs(context).edit().putInt(KEY_BOOT_ATTEMPTS, 0).apply()
        stashFile(context).delete()
    }

    // ── Deadman alarm ────────────────────────────────────────────────────────

    fun armDeadman(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = deadmanIntent(context)
            // Wall-clock target 600,000 ms ahead; RTC_WAKEUP follows the system clock, so a clock
            // change moves the firing time.
            val triggerAt = System.currentTimeMillis() + ROLLBACK_TIMEOUT_MS
            // Re-arming with an equal PendingIntent replaces the pending alarm instead of adding a
            // second one.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "deadman_armed", mapOf("timeout_ms" to ROLLBACK_TIMEOUT_MS.toString()))
        } catch (e: Exception) {
            Log.e(TAG, "armDeadman failed: ${e.message}")
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "deadman_arm_failed", mapOf("error" to e.message.toString()))
        }
    }

    fun disarmDeadman(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancel matches on the same request code, component and action built by
            // deadmanIntent; failures are only logged.
            am.cancel(deadmanIntent(context))
        } catch (e: Exception) {
            Log.e(TAG, "disarmDeadman failed: ${e.message}")
        }
    }

    private fun deadmanIntent(context: Context): PendingIntent {
        // Arm and disarm must build the intent identically, or cancel would miss the scheduled
        // alarm.
        return PendingIntent.getBroadcast(context,
            DEADMAN_REQUEST_CODE,
            Intent(context, RollbackReceiver::class.java).setAction(ACTION_ROLLBACK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Current installed APK's SHA-256, or null on read error. */
    fun installedSha(context: Context): String? {
        return try {
            val src = File(context.packageManager.getPackageInfo(context.packageName, 0)
                .applicationInfo.sourceDir)
            // Case is normalised only at comparison time in tryConfirm, which ignores case.
            FirmwareSignature.sha256Hex(src)
        } catch (e: Exception) {
            Log.e(TAG, "installedSha failed: ${e.message}")
            // Any failure (package lookup or file read) yields null instead of throwing.
            null
        }
    }
}
