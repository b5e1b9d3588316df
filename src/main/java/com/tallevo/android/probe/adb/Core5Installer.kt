package com.tallevo.android.probe.adb

import java.io.File

/**
 * Installs the Core5 APK over an ADB connection and grants **Device Owner** rights
 * to the kiosk app's device-admin receiver.
 *
 * Order of operations:
 *  1. install the APK,
 *  2. wipe the previous installation's data when the package was already present,
 *  3. verify the exact version landed,
 *  4. `dpm set-device-owner com.tallevo.android/.receiver.TallevoDeviceAdminReceiver`,
 *  5. reboot the target.
 */
class Core5Installer(private val connection: AdbConnection) {

    /** Identity of the connected Android device. */
    data class TargetIdentity(
        val model: String,
        val serial: String,
        val androidVersion: String,
    ) {
        /** True when the model string starts with [EXPECTED_MODEL_PREFIX]. */
        val looksLikeCore5: Boolean
            get() = model.startsWith(EXPECTED_MODEL_PREFIX)
    }

    /** A named phase of the installation, for progress reporting. */
    enum class Step {
        IDENTIFYING,
        INSTALLING,
        WIPING,
        VERIFYING_INSTALL,
        SETTING_OWNER,
        REBOOTING,
        DONE,
    }

    /**
     * Progress callback. [done] / [total] carry byte counts for [Step.INSTALLING]
     * (streaming the APK), and are 0 for the other steps.
     */
    fun interface ProgressListener {
        fun onProgress(step: Step, done: Long, total: Long, message: String)
    }

    /** Raised when any verification or install step fails, with a human-readable reason. */
    class InstallException(message: String) : Exception(message)

    /** Query the target's identity. Does not modify anything. */
    fun identify(): TargetIdentity = TargetIdentity(
        model = getProp("ro.product.model"),
        serial = getProp("ro.serialno"),
        androidVersion = getProp("ro.build.version.release"),
    )

    /**
     * Run the full, strictly-ordered installation. Throws [InstallException] on the
     * first failure so nothing downstream runs against a device in an unknown state.
     *
     * @param apk the release APK to install.
     * @param expectedVersion the `versionName` the installed package must report.
     */
    fun install(apk: File, expectedVersion: String, listener: ProgressListener) {
        listener.onProgress(Step.IDENTIFYING, 0, 0, "Identifying the target…")
        val target = identify()
        listener.onProgress(Step.IDENTIFYING, 0, 0, "Target: ${target.model} (Android ${target.androidVersion}, S/N ${target.serial})")

        // Remember whether a previous installation exists, so its data can be wiped after the reinstall.
        val wasInstalled = installedVersionName() != null
        /**
         * The whole APK is held in memory; its size feeds the -S argument, which must match the
         * streamed byte count exactly.
         */
        val apkBytes = apk.readBytes()
        listener.onProgress(Step.INSTALLING, 0, apkBytes.size.toLong(), "Installing the APK…")
        /**
         * -r reinstalls over an existing package, and -S tells pm how many bytes to read from the
         * stream that carries apkBytes.
         */
        val installOutput =
            connection.execute(
                "exec:cmd package install -r -d -S ${apkBytes.size}",
                apkBytes,
                INSTALL_TIMEOUT_MS,
            ) { done, total -> listener.onProgress(Step.INSTALLING, done, total, "Installing the APK…") }
        /**
         * Success is detected by a case-insensitive substring; any other output, including empty
         * output, is treated as a failure.
         */
        if (!installOutput.contains("Success", ignoreCase = true)) {
            throw InstallException(interpretInstallFailure(installOutput))
        }

        /**
         * The wipe runs only after a successful install, and only when the package existed before
         * it.
         */
        if (wasInstalled) {
            listener.onProgress(Step.WIPING, 0, 0, "Wiping the previous installation's data…")
            val wiped = wipeTargetAppData()
            if (wiped) {
                listener.onProgress(Step.WIPING, 0, 0, "Target data wiped (factory state).")
            } else {
                // A failed wipe is reported as a warning; the installation carries on.
                listener.onProgress(
                    Step.WIPING,
                    0,
                    0,
                    "WARNING: could not wipe the target's data (blocked by the OEM). If this phone was previously a configured box, factory-reset it by hand before use.",
                )
            }
        } else {
            listener.onProgress(Step.WIPING, 0, 0, "Fresh install — no previous data to wipe.")
        }

        // Verify the *exact* version the manifest pins, not merely "a" TALLEVO build.
        listener.onProgress(Step.VERIFYING_INSTALL, 0, 0, "Verifying the installed version…")
        /**
         * The version is re-queried after the install; null means the dump had no versionName
         * entry.
         */
        val installedVersion = installedVersionName()
            ?: throw InstallException("The APK is not among the installed packages after install.")
        /**
         * Exact string comparison, so "1.2" and "1.2.0" count as different.
         */
        if (installedVersion != expectedVersion) {
            throw InstallException(
                "Installed version ($installedVersion) differs from the manifest ($expectedVersion).",
            )
        }
        listener.onProgress(Step.VERIFYING_INSTALL, 0, 0, "Version $installedVersion confirmed.")

        // Only now, with the exact pinned build verified, is Device Owner granted.
        listener.onProgress(Step.SETTING_OWNER, 0, 0, "Granting Device Owner…")
        /**
         * Throws when the grant fails, so the reboot never runs after a failed grant.
         */
        setDeviceOwner(listener)

        listener.onProgress(Step.REBOOTING, 0, 0, "Rebooting the target to finish setup…")
        rebootTarget()
        listener.onProgress(Step.DONE, 0, 0, "Commissioning complete — target rebooting.")
    }

    /** Reboot the target; any failure, such as the connection dropping, is ignored. */
    private fun rebootTarget() {
        // A reboot usually drops the connection before any reply arrives, so the result is
        // discarded and the timeout is capped at 5 seconds.
        runCatching { connection.shell("reboot", 5_000) }
    }

    /** Translate a `pm install` failure into a reason an operator can act on. */
    private fun interpretInstallFailure(raw: String): String {
        // The trimmed target output is appended on every branch.
        val detail = raw.trim()
        val reason =
            when {
                // The first matching branch wins. The broad "older" match is tested before the
                // signature branches.
                detail.contains("VERSION_DOWNGRADE", ignoreCase = true) ||
                    detail.contains("older", ignoreCase = true) ->
                    "The target already runs a NEWER build than this APK. A downgrade of a release build is refused. " +
                        "Publish/select an APK whose versionCode is >= the one installed, or test against an older/blank target."
                detail.contains("UPDATE_INCOMPATIBLE", ignoreCase = true) ||
                    detail.contains("signatures do not match", ignoreCase = true) ||
                    detail.contains("INCONSISTENT_CERTIFICATES", ignoreCase = true) ->
                    "The APK is signed with a different key than the app already on the target. " +
                        "Uninstall the existing app first (or use a matching signing key)."
                detail.contains("INSUFFICIENT_STORAGE", ignoreCase = true) ->
                    "Not enough free storage on the target."
                // Reached only when the output is empty after trimming, since no earlier substring
                // can match an empty string.
                detail.isEmpty() -> "The target closed the install stream with no message."
                else -> "Install refused by the target."
            }
        return "$reason\n\nTarget response: ${sanitizeForMessage(detail)}"
    }

    /**
     * Make raw target output safe to show. Returns the text verbatim only if every char is
     * printable ASCII / tab / newline; otherwise renders its UTF-8 bytes as hex followed by
     * the character count.
     */
    private fun sanitizeForMessage(text: String): String {
        // A carriage return is not in the allowed set, so CRLF output falls through to the hex
        // form.
        if (text.isEmpty()) return "(no output)"
        val clean = text.all { it == '\n' || it == '\t' || it.code in 0x20..0x7e }
        if (clean) return text
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Bytes are printed as unsigned hex. "é" becomes "c3 a9 (1 chars, non-printable)", so the
        // char count can differ from the byte count.
        val hex = bytes.joinToString(" ") { "%02x".format(it) }
        return "$hex (${text.length} chars, non-printable)"
    }

    /**
     * Reset the previous installation's data with `pm clear`. Returns true only when the
     * command's output carries the `Success` marker; any failure yields false.
     */
    private fun wipeTargetAppData(): Boolean {
        // runCatching also absorbs connection errors, so any exception yields false rather than
        // aborting the install.
        val out = runCatching { connection.shell("pm clear $PACKAGE_NAME") }
        return out.getOrNull()?.contains("Success", ignoreCase = true) == true
    }

    /** Grant Device Owner, unless the kiosk app already holds it. */
    @Throws(InstallException::class)
    private fun setDeviceOwner(listener: ProgressListener) {
        // The dpm call is skipped only when the dump names the kiosk package as Device Owner.
        if (isDeviceOwner()) {
            listener.onProgress(Step.SETTING_OWNER, 0, 0, "Device Owner already set.")
            return
        }

        // DEVICE_ADMIN uses the package/.Class component form, with the class relative to
        // PACKAGE_NAME.
        val reply = connection.shell("dpm set-device-owner $DEVICE_ADMIN")
        if (!reply.contains("Success", ignoreCase = true)) {
            val hint =
                when {
                    reply.contains("already several users", ignoreCase = true) ||
                        reply.contains("accounts on the device", ignoreCase = true) ->
                        "An account is already provisioned on the target. Factory-reset the phone before retrying."
                    reply.contains("Not allowed to set the device owner", ignoreCase = true)
                        || reply.contains("already set", ignoreCase = true) ->
                        "Another Device Owner is already installed on the target (seen with com.mishka.kiosqueapp). " +
                            "Uninstall it or factory-reset the phone."
                    else ->
                        "Make sure the target is freshly factory-reset with no account configured."
                }
            // The trimmed dpm reply comes first, then the hint chosen by the first matching
            // branch.
            throw InstallException("dpm set-device-owner failed:\n${reply.trim()}\n\n$hint")
        }
    }

    /** True when `dumpsys device_policy` names the kiosk package in its Device Owner section. */
    private fun isDeviceOwner(): Boolean {
        val dump = connection.shell("dumpsys device_policy")
        // This match is case-sensitive, unlike the "Success" checks elsewhere.
        val section = Regex("(?m)^([ \\t]*)Device Owner[^\\n]*\\n(?:\\1[ \\t]+[^\\n]*\\n?)*").find(dump)?.value ?: return false
        return Regex("(?<![\\w.])" + Regex.escape(PACKAGE_NAME) + "(?![\\w.])").containsMatchIn(section)
    }

    /** The installed `versionName` of the kiosk package, or null when absent. */
    private fun installedVersionName(): String? {
        val dump = connection.shell("dumpsys package $PACKAGE_NAME")
        // Only the first versionName in the dump is used; \S+ stops at the first whitespace.
        val match = Regex("versionName=(\\S+)").find(dump) ?: return null
        return match.groupValues[1]
    }

    /** Trimmed `getprop` value. */
    private fun getProp(name: String): String = connection.shell("getprop $name").trim()

    companion object {
        const val PACKAGE_NAME = "com.tallevo.android"

        /** Kiosk-app component that is granted Device Owner. */
        const val DEVICE_ADMIN = "com.tallevo.android/.receiver.TallevoDeviceAdminReceiver"

        /** Core5 family models begin with this code (CPH2449). */
        const val EXPECTED_MODEL_PREFIX = "CPH2449"

        /** Timeout for streaming the APK install, in milliseconds. */
        private const val INSTALL_TIMEOUT_MS = 300_000
    }
}
