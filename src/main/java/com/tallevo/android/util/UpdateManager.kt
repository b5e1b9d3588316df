/*
 * Fetches a JSON update manifest over plain HTTP GET, decides whether the offered build is newer
 * than the running one, downloads the APK and an optional factory image into the cache directory
 * with size, hash and signature checks, and hands the APK to PackageInstaller or to the system
 * install screen. The three check methods each build a URL, read the body and pass it to
 * parseManifest, which yields the UpdateInfo that the download methods consume. Every install path
 * first writes the target version to the "ota_prefs" preferences under "pending_version", and
 * reportUpdateStatus later reads that key, reports an OK or FAILED status and clears it only after
 * an HTTP 200. installApkSilently and rollbackToPrevious both go through commitInstall, wrapped by
 * RollbackManager calls before and after. Version order comes from compareVersions: numeric dotted
 * parts first, then the prerelease suffix rank.
 */
package com.tallevo.android.util

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.android.receiver.OtaReceiver
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * OTA Update Manager — static manifest endpoint (no JWT).
 *
 * Flow:
 *  1. checkUpdateStatic() -> GET the product's update.json manifest
 *  2. downloadAndVerifySigned() -> HTTP download with size, hash and signature check
 *  3. installApkSilently() -> PackageInstaller API (Device Owner, no prompt)
 *     or installApkWithIntent() -> fallback (non-Device Owner, user prompt)
 *  4. reportUpdateStatus() -> reports the installed version to the backend
 *
 * Silent install: requires Device Owner (adb shell dpm set-device-owner).
 */
class UpdateManager(private val context: Context) {

    companion object {
        private const val TAG = "UpdateManager"
        /**
         * Default cache-directory name for the APK; every downloadAndVerifySigned call without an
         * explicit name overwrites this same file.
         */
        private const val APK_FILE_NAME = "update.apk"

        /**
         * On-device file name for the factory image, reused and overwritten
         * across downloads.
         */
        const val FACTORY_FILE_NAME = "pwbe_factory.hex"
    }

    /**
     * Check if an update is available via static JSON manifest.
     * No JWT required.
     *
     * @return the parsed manifest, or null on failure
     */
    suspend fun checkUpdateStatic(currentVersion: String, product: String = "tallevo-core5"): UpdateInfo? =
        withContext(Dispatchers.IO) {
          // Declared outside the try so the catch block can log which URL failed, or "<not built>"
          // when building the URL itself threw.
          var updateUrl: String? = null
          try {
            updateUrl = ServerUrlBuilder.buildUpdateManifestUrl(context, product)
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStatic", "request", mapOf("url" to updateUrl, "currentVersion" to currentVersion))

            val url = URL(updateUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are in milliseconds; when one expires the exception lands in the catch
            // below and the method returns null.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            // Any status other than 200 returns null without reading the body, so the caller
            // cannot tell a missing manifest from a server error except through the log.
            if (connection.responseCode != 200) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStatic", "http_error", mapOf("code" to connection.responseCode.toString()))
                return@withContext null
            }

            // The whole body is read into memory as one string, and use closes the reader
            // afterwards.
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            // Only the first 400 characters are logged, so a large manifest does not flood the
            // log.
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStatic", "response", mapOf("json" to response.take(400)))

            // parseManifest also returns null for malformed or unsigned JSON, so the caller gets
            // the same null for a bad manifest as for a network failure.
            parseManifest(response, currentVersion)
          } catch (e: Exception) {
            // Catches URL building, malformed URLs, IO errors and timeouts alike; the
            // host-override description is added to help tell a wrong server apart from a network
            // problem.
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStatic", "failed",
                mapOf(
                    "error" to e.message.toString(),
                    "url" to (updateUrl ?: "<not built>"),
                    "hint" to (ServerUrlBuilder.describeUpdateHostOverride(context) ?: "none")
                )
            )
            null
          }
        }

    /**
     * Fetch the manifest for an EXPLICIT version instead of the rolling
     * "latest" channel point (update.json). Same {version,url,size,
     * sha256,...} shape. A manifest whose `version` differs from the
     * requested one is logged as a mismatch but still returned.
     *
     * @return UpdateInfo with updateAvailable=true, or null (= version not a
     *         published asset, or the fetch failed).
     */
    suspend fun checkUpdateStaticVersion(version: String, product: String = "tallevo-core5"): UpdateInfo? =
        withContext(Dispatchers.IO) {
          var manifestUrl: String? = null
          try {
            // The version string is passed into the URL builder, so each published version has its
            // own manifest address alongside the rolling one.
            manifestUrl = ServerUrlBuilder.buildVersionedManifestUrl(context, product, version)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStaticVersion", "request", mapOf("url" to manifestUrl, "targetVersion" to version, "product" to product))

            val url = URL(manifestUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            // Same 200-only rule as checkUpdateStatic; a 404 here is the expected answer for a
            // version that was never published.
            if (connection.responseCode != 200) {
                // Version not published, or no per-version manifest exists.
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStaticVersion", "http_error",
                    mapOf("code" to connection.responseCode.toString(), "targetVersion" to version, "note" to "version not published or no per-version manifest")
                )
                return@withContext null
            }

            val response = connection.inputStream.bufferedReader().use { it.readText() }
            // The dummy current version only matters when parseManifest falls back to name
            // comparison, and its result is overwritten below anyway; for example "2.6.40" against
            // "0.0.0" compares 2 with 0 and counts as newer.
            val info = parseManifest(response, currentVersion = "0.0.0") ?: return@withContext null
            // A mismatch is only logged, so a server that answers a versioned URL with some other
            // manifest still yields an installable UpdateInfo for that other version.
            if (info.version != version) {
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStaticVersion", "version_mismatch",
                    mapOf("requested" to version, "manifest" to info.version)
                )
            }
            // Forces updateAvailable to true whatever the version or versionCode comparison said,
            // so an explicitly requested older build is still offered; this method does no
            // downgrade check of its own.
            info.copy(updateAvailable = true)
          } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStaticVersion", "failed",
                mapOf(
                    "error" to e.message.toString(),
                    "targetVersion" to version,
                    "url" to (manifestUrl ?: "<not built>"),
                    "hint" to (ServerUrlBuilder.describeUpdateHostOverride(context) ?: "none")
                )
            )
            null
          }
        }

    /**
     * Fetch the build currently under development from the "dev" manifest
     * (dev.json) instead of the stable "latest" one (update.json).
     *
     * @return UpdateInfo with updateAvailable=true, or null (= no dev build
     *         currently published for that product, e.g. dev.json missing,
     *         or fetch failed).
     */
    suspend fun checkUpdateStaticDev(product: String = "tallevo-core5"): UpdateInfo? =
        withContext(Dispatchers.IO) {
          var manifestUrl: String? = null
          try {
            // Uses the same manifest URL builder as checkUpdateStatic, with "dev.json" passed as
            // the file name in place of the default manifest.
            manifestUrl = ServerUrlBuilder.buildUpdateManifestUrl(context, product, "dev.json")
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStaticDev", "request", mapOf("url" to manifestUrl, "product" to product))

            val url = URL(manifestUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            if (connection.responseCode != 200) {
                // No dev build published for this product (dev.json missing).
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStaticDev", "http_error",
                    mapOf("code" to connection.responseCode.toString(), "note" to "no dev build published for this product (dev.json missing?)")
                )
                return@withContext null
            }

            val response = connection.inputStream.bufferedReader().use { it.readText() }
            // As with the versioned check, "0.0.0" only feeds the fallback comparison whose result
            // the next line replaces.
            val info = parseManifest(response, currentVersion = "0.0.0") ?: return@withContext null
            // A dev build is always reported as available, even when it is older than or identical
            // to the installed one.
            info.copy(updateAvailable = true)
          } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "checkUpdateStaticDev", "failed",
                mapOf(
                    "error" to e.message.toString(),
                    "url" to (manifestUrl ?: "<not built>"),
                    "hint" to (ServerUrlBuilder.describeUpdateHostOverride(context) ?: "none")
                )
            )
            null
          }
        }

    /**
     * Turns the manifest text into an UpdateInfo, or null. "version" and "url" are read with
     * getString, which throws when either key is missing, so the catch returns null. Optional keys
     * fall back to -1 for sizes and to null for blank strings. Any manifest without a signature is
     * refused, and availability is decided on versionCode when both sides have one and on
     * versionName otherwise.
     */
    private fun parseManifest(json: String, currentVersion: String): UpdateInfo? {
        return try {
            val root = JSONObject(json)
            val version = root.getString("version")
            val url = root.getString("url")
            // -1 means "size unknown"; both download methods skip the length check for negative
            // sizes.
            val size = root.optLong("size", -1L)
            // An empty or whitespace-only hash is treated as absent and passed on as null.
            val sha256 = root.optString("sha256", "").takeIf { it.isNotBlank() }
            val signature = root.optString("signature", "").takeIf { it.isNotBlank() }
            // Monotonic versionCode from the manifest. Absent on legacy manifests.
            val serverCode = root.optLong("versionCode", -1L).takeIf { it > 0 }
            // Null when the PackageManager lookup fails, which also forces the versionName
            // fallback.
            val installedCode = installedVersionCode()

            // Security: a manifest without a signature is untrusted — the
            // verification in downloadAndVerifySigned() would reject it anyway.
            if (signature == null) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "parseManifest",
                    "unsigned_manifest_rejected", mapOf("version" to version)
                )
                return null
            }

            // Decide on versionCode when both sides have one; the versionName
            // comparison is only a fallback when a versionCode is unavailable.
            val available = if (serverCode != null && installedCode != null) {
                // Example: server 120 and installed 118 give true, while server 118 and installed
                // 118 give false even if the version names differ.
                serverCode > installedCode
            } else {
                // Example: "2.6.41" against "2.6.40" differs at the third part, 41 - 40 = 1 > 0,
                // so an update is available.
                compareVersions(version, currentVersion) > 0
            }

            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "parseManifest", "parsed",
                mapOf(
                    "serverVersion" to version,
                    "currentVersion" to currentVersion,
                    "updateAvailable" to available.toString(),
                    "size" to size.toString(),
                    "serverVersionCode" to (serverCode?.toString() ?: "absent"),
                    "installedVersionCode" to (installedCode?.toString() ?: "unknown"),
                    "decidedOn" to (if (serverCode != null && installedCode != null) "versionCode" else "versionName")
                )
            )

            // The factory fields follow the same sentinels as the APK fields: blank strings become
            // null and a missing size becomes -1, so a manifest without a factory image still
            // parses.
            UpdateInfo(
                updateAvailable = available,
                version = version,
                size = size,
                downloadUrl = url,
                sha256 = sha256,
                signature = signature,
                versionCode = serverCode,
                factoryUrl = root.optString("factoryUrl", "").takeIf { it.isNotBlank() },
                factorySignature = root.optString("factorySignature", "").takeIf { it.isNotBlank() },
                factorySize = root.optLong("factorySize", -1L),
                factorySha256 = root.optString("factorySha256", "").takeIf { it.isNotBlank() },
            )
        } catch (e: Exception) {
            // Only the first 100 characters of the JSON are logged, enough to see whether the body
            // was JSON at all.
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "parseManifest", "failed",
                mapOf("error" to e.message.toString(), "json" to json.take(100))
            )
            null
        }
    }

    /**
     * The PackageManager-truth versionCode of the running build (null on
     * lookup failure).
     */
    fun installedVersionCode(): Long? = try {
        // Flags 0 is enough because only the version code is needed; any exception, such as a
        // missing package, is caught and returns null.
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    } catch (e: Exception) {
        MasterLogger.log(
            MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "installedVersionCode",
            "lookup_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName))
        )
        null
    }

    /**
     * Downgrade guard. `target < current` per the precedence order keeps
     * prerelease semantics correct
     * (v2.6.40-alpha < v2.6.40-beta < v2.6.40 < v2.6.41).
     */
    fun isDowngrade(currentVersion: String, targetVersion: String): Boolean =
        compareVersions(targetVersion, currentVersion) < 0

    /**
     * Returns a negative, zero or positive number, like a comparator. Everything after the first
     * hyphen is cut off, each dotted part is parsed as an integer, and a part that is not a plain
     * integer, such as "v2", counts as 0. Example: "2.6" against "2.6.0" pads the shorter list
     * with 0 and is equal, falling through to the suffix ranks.
     */
    private fun compareVersions(v1: String, v2: String): Int {
        val base1 = v1.split("-")[0]
        val base2 = v2.split("-")[0]
        val parts1 = base1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = base2.split(".").map { it.toIntOrNull() ?: 0 }
        val maxLen = maxOf(parts1.size, parts2.size)
        for (i in 0 until maxLen) {
            val p1 = parts1.getOrElse(i) { 0 }
            val p2 = parts2.getOrElse(i) { 0 }
            // Returns the raw difference rather than -1 or 1, so callers must test only the sign.
            if (p1 != p2) return p1 - p2
        }
        // Reached only when all numeric parts match. Example: "2.6.40-beta" against "2.6.40" gives
        // 2 - 4 = -2, so the beta sorts below the release.
        return prereleaseRank(v1) - prereleaseRank(v2)
    }

    private fun prereleaseRank(version: String): Int {
        // Only the text after the first hyphen counts, lower-cased, so "2.6.40-RC1" yields "rc1",
        // which ranks 3.
        val suffix = version.substringAfter("-", "").lowercase()
        return when {
            // No suffix ranks highest, so a final release sorts above every prerelease of the same
            // numbers.
            suffix.isEmpty() -> 4
            suffix.startsWith("rc") -> 3
            suffix.startsWith("beta") -> 2
            suffix.startsWith("alpha") -> 1
            else -> 0
        }
    }

    /** HTTP download with timeouts + logging. No JWT. */
    private fun httpDownload(downloadUrl: String, outputFile: File, tag: String): Boolean {
        // Writes the body straight to outputFile, replacing earlier content, and returns true only
        // for a 200 response whose body was copied without an exception. The 60-second read
        // timeout applies to each read that blocks, not to the whole transfer.
        return try {
            val url = URL(downloadUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 60000
            connection.connect()
            val responseCode = connection.responseCode
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, tag, "http_response",
                mapOf("code" to responseCode.toString(), "message" to connection.responseMessage)
            )
            if (responseCode != 200) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, tag, "http_error",
                    mapOf("code" to responseCode.toString(), "message" to connection.responseMessage)
                )
                return false
            }
            // use closes both streams even when the copy throws; the exception then reaches the
            // catch and the method returns false.
            connection.inputStream.use { input ->
                FileOutputStream(outputFile).use { output -> input.copyTo(output) }
            }
            // The logged length is what was written, before any size or hash check.
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, tag, "download_complete",
                mapOf("file_size" to outputFile.length().toString())
            )
            true
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, tag, "exception",
                mapOf("error" to e.message.toString(), "type" to e.javaClass.simpleName, "url" to downloadUrl)
            )
            false
        }
    }

    /**
     * Download and verify an OTA package: size check, then SHA-256 integrity
     * and signature through FirmwareSignature. Returns the file ONLY when
     * fully verified — a truncated, tampered or unsigned package is deleted
     * and null is returned. No JWT required.
     */
    suspend fun downloadAndVerifySigned(info: UpdateInfo, fileName: String = APK_FILE_NAME): File? =
        withContext(Dispatchers.IO) {
            // Refused before any network traffic, so an unsigned UpdateInfo never touches the
            // cache file.
            val signature = info.signature
            if (signature == null) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifySigned",
                    "no_signature", mapOf("version" to info.version)
                )
                return@withContext null
            }
            // Lives in the app cache directory under the given name, so concurrent downloads with
            // the same name would share one file.
            val outputFile = File(context.cacheDir, fileName)
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifySigned",
                "start", mapOf("url" to info.downloadUrl, "version" to info.version, "sha256" to (info.sha256 ?: "n/a"))
            )
            if (!httpDownload(info.downloadUrl, outputFile, "downloadAndVerifySigned")) return@withContext null
            // Example: manifest size 1048576 and a file of 1048000 bytes means the file is deleted
            // and null returned; a size of -1 skips this check.
            if (info.size >= 0 && outputFile.length() != info.size) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifySigned",
                    "size_mismatch", mapOf("expected" to info.size.toString(), "actual" to outputFile.length().toString())
                )
                outputFile.delete()
                return@withContext null
            }
            // The manifest hash may be null here; how FirmwareSignature treats a null hash is
            // decided inside that call.
            val verified = FirmwareSignature.verifyIntegrityAndSignature(
                context, outputFile, info.sha256, signature
            )
            if (!verified) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifySigned",
                    "verification_failed", mapOf("version" to info.version)
                )
                // Deleting on failure keeps rejected bytes from staying under the name that
                // callers expect to hold a verified file.
                outputFile.delete()
                return@withContext null
            }
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifySigned",
                "verified", mapOf("version" to info.version)
            )
            // The verified file stays in the cache until the next download with the same name
            // overwrites it.
            outputFile
        }

    /**
     * Download the factory image referenced by `info.factoryUrl` and verify
     * it the same way [downloadAndVerifySigned] verifies the APK — size, then
     * SHA-256 against the manifest hash and the factory signature. Returns
     * the file ONLY when fully verified; a truncated, tampered or unsigned
     * image is deleted and null is returned. No JWT required.
     */
    suspend fun downloadAndVerifyFactory(info: UpdateInfo, fileName: String = FACTORY_FILE_NAME): File? =
        withContext(Dispatchers.IO) {
            val factoryUrl = info.factoryUrl
            val factorySignature = info.factorySignature
            // URL and signature are both required; size and hash stay optional, exactly as for the
            // APK.
            if (factoryUrl == null || factorySignature == null) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifyFactory",
                    "no_factory_image", mapOf(
                        "version" to info.version,
                        "hasUrl" to (factoryUrl != null).toString(),
                        "hasSignature" to (factorySignature != null).toString(),
                    )
                )
                return@withContext null
            }
            val outputFile = File(context.cacheDir, fileName)
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifyFactory",
                "start", mapOf("url" to factoryUrl, "version" to info.version, "sha256" to (info.factorySha256 ?: "n/a"))
            )
            if (!httpDownload(factoryUrl, outputFile, "downloadAndVerifyFactory")) return@withContext null
            // factorySize is -1 when the manifest has no "factorySize", which skips this check.
            if (info.factorySize >= 0 && outputFile.length() != info.factorySize) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifyFactory",
                    "size_mismatch", mapOf("expected" to info.factorySize.toString(), "actual" to outputFile.length().toString())
                )
                outputFile.delete()
                return@withContext null
            }
            // The factory image is checked against its own hash and signature fields, never
            // against the APK's.
            val verified = FirmwareSignature.verifyIntegrityAndSignature(
                context, outputFile, info.factorySha256, factorySignature
            )
            if (!verified) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifyFactory",
                    "verification_failed", mapOf("version" to info.version)
                )
                outputFile.delete()
                return@withContext null
            }
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "downloadAndVerifyFactory",
                "verified", mapOf("version" to info.version, "size" to outputFile.length().toString())
            )
            outputFile
        }

    /**
     * Install APK in SILENT mode via PackageInstaller API.
     * Requires: Device Owner (adb shell dpm set-device-owner com.tallevo.android/.receiver.TallevoDeviceAdminReceiver)
     *
     * @return true if installation committed, false otherwise
     */
    fun installApkSilently(
        apkFile: File,
        targetVersion: String,
        expectedSha256: String? = null,
        allowDowngrade: Boolean = false
    ): Boolean {
        // Prepare the rollback state BEFORE the session is committed.
        RollbackManager.prepareForUpdate(context, expectedSha256, targetVersion)
        // RollbackManager.prepareForUpdate has already run with the expected hash and target
        // version, so the rollback state exists before anything is committed.
        val ok = commitInstall(apkFile, targetVersion, allowDowngrade)
        if (!ok) {
            // Nothing was committed, so the dead-man must not stay armed.
            RollbackManager.disarmDeadman(context)
        }
        // True only means the session was committed; the actual install result arrives later at
        // OtaReceiver.
        return ok
    }

    /**
     * Re-install the previous known-good APK. Best-effort on a NON-debuggable
     * release app: Android refuses the version-code downgrade — see
     * RollbackManager.canSilentlyDowngrade. When that is the case (or there
     * is no stash), the limit is surfaced in the ERROR log: recovery then
     * requires a roll-forward build with a higher versionCode.
     *
     * @return true only if an install session was committed.
     */
    fun rollbackToPrevious(): Boolean {
        // The known-good APK kept by RollbackManager; its location is decided there.
        val stash = RollbackManager.stashFile(context)
        // Read before commitInstall runs, because commitInstall overwrites "pending_version" with
        // the rollback target.
        val brokenVersion = context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
            .getString("pending_version", null)
        // Without a stash nothing can be installed, but the rollback state is still cleared so the
        // same broken version is not retried forever.
        if (!stash.exists()) {
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "rollbackToPrevious",
                "no_stash", mapOf("note" to "no known-good APK to restore — unavoidable brick")
            )
            RollbackManager.clearAfterRollback(context, brokenVersion)
            return false
        }
        // "previous" is only a label for logs and for the "pending_version" key when
        // RollbackManager knows no version name.
        val target = RollbackManager.previousGoodVersion(context) ?: "previous"
        MasterLogger.log(
            MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "rollbackToPrevious", "start",
            mapOf("from" to (brokenVersion ?: "unknown"), "to" to target)
        )
        // This check only logs; the install is still attempted below, and the OS may then reject
        // the session.
        if (!RollbackManager.canSilentlyDowngrade(context)) {
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "rollbackToPrevious",
                "rollback_impossible_on_release",
                mapOf(
                    "to" to target,
                    "reason" to "OS refuses downgrade of a non-debuggable release app",
                    "action_required" to "roll-forward: publish a fix with a higher versionCode"
                )
            )
        }
        // allowDowngrade is always true here, because the stash is normally older than the running
        // build.
        val ok = commitInstall(stash, target, allowDowngrade = true)
        // Cleared once the stash is written into the session: clearAfterRollback deletes it.
        RollbackManager.clearAfterRollback(context, brokenVersion)
        // Logged at ERROR when no session was committed, so a failed rollback stands out in the
        // log.
        MasterLogger.log(
            if (ok) MasterLogger.Level.INFO else MasterLogger.Level.ERROR,
            MasterLogger.Component.SYSTEM_HEALTH, "rollbackToPrevious", "result",
            mapOf("committed" to ok.toString(), "to" to target)
        )
        return ok
    }

    /**
     * The path shared by installApkSilently and rollbackToPrevious. It records the target as
     * "pending_version", opens a full-install session, copies the APK into it as one entry named
     * "update", and commits with a PendingIntent addressed to OtaReceiver. Device Owner and admin
     * status are only logged; without Device Owner the OS may ask the user or refuse. Returns
     * false on any exception, after abandoning the session if it was open.
     */
    private fun commitInstall(apkFile: File, targetVersion: String, allowDowngrade: Boolean): Boolean {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val isOwner = dpm.isDeviceOwnerApp(context.packageName)
            val adminComponent = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
            val isAdmin = dpm.isAdminActive(adminComponent)

            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "installApkSilently", "start",
                mapOf("version" to targetVersion, "allowDowngrade" to allowDowngrade.toString(),
                      "isDeviceOwner" to isOwner.toString(), "isAdminActive" to isAdmin.toString())
            )

            // Logged only; execution continues into the same session code either way.
            if (!isOwner) {
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "installApkSilently", "not_device_owner",
                    mapOf("note" to "Silent install requires Device Owner. Use: adb shell dpm set-device-owner com.tallevo.android/.receiver.TallevoDeviceAdminReceiver")
                )
                // Still attempt the install without Device Owner.
            }

            // Written before the session is created, so the key is already set if any later step
            // throws.
            context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("pending_version", targetVersion)
                .apply()

            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            // setRequireUserAction exists only from API 31 (S), so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            // Reflection-based, see setAllowDowngradeFlag; if it fails, the install proceeds
            // without the downgrade bits.
            if (allowDowngrade) setAllowDowngradeFlag(params)

            // createSession and openSession may throw; the outer catch then returns false, and no
            // session is left to clean up.
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            try {
                val sizeBytes = apkFile.length()
                // The length is passed up front so the installer knows the size of the entry.
                apkFile.inputStream().use { input ->
                    session.openWrite("update", 0, sizeBytes).use { output ->
                        input.copyTo(output)
                        // fsync forces the written bytes to storage while the stream is still
                        // open, before the commit.
                        session.fsync(output)
                    }
                }

                val intent = Intent(context, OtaReceiver::class.java)
                // The session id is used as the request code, so each session gets its own
                // PendingIntent. FLAG_MUTABLE lets PackageInstaller add its status extras to the
                // broadcast, and FLAG_UPDATE_CURRENT replaces any earlier intent with the same
                // code.
                val pendingIntent = android.app.PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    android.app.PendingIntent.FLAG_MUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
                )

                // commit returns at once; the install runs asynchronously and reports through the
                // broadcast.
                session.commit(pendingIntent.intentSender)
            } catch (e: Exception) {
                // Abandoning discards the partly written session, and the rethrow sends control to
                // the outer catch, which returns false.
                session.abandon()
                throw e
            } finally {
                // Runs after commit or abandon; closing only releases this handle.
                session.close()
            }
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "installApkSilently",
                "session_committed", mapOf("sessionId" to sessionId.toString())
            )
            true
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "installApkSilently", "failed",
                mapOf("error" to e.message.toString())
            )
            false
        }
    }

    /**
     * Fallback install with user confirmation (non-Device Owner).
     */
    fun installApkWithIntent(apkFile: File, targetVersion: String) {
        try {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "installApkWithIntent", "start")

            // Stored before the prompt is shown, so it is set even if the user later cancels the
            // install.
            context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("pending_version", targetVersion)
                .apply()

            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The authority must match a FileProvider declared as "<package>.provider", or
                // getUriForFile throws and the catch only logs it.
                setDataAndType(
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.provider",
                        apkFile
                    ),
                    "application/vnd.android.package-archive"
                )
                // NEW_TASK is required when starting an activity from a non-activity context, and
                // the read grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            // Returns as soon as the screen is launched; no result comes back to this method.
            context.startActivity(intent)
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "installApkWithIntent", "failed",
                mapOf("error" to e.message.toString())
            )
        }
    }

    /**
     * Verify the pending update and report its status to the backend.
     */
    suspend fun reportUpdateStatus() = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("ota_prefs", Context.MODE_PRIVATE)
        // Without a pending version there is nothing to report, and the method returns before any
        // network traffic.
        val pendingVersion = prefs.getString("pending_version", null) ?: return@withContext

        // Falls back to "0.0.0" when version info cannot be loaded, which then never equals a real
        // pending version.
        val currentVersion = VersionManager.getInstance().loadVersionInfo(context)?.app ?: "0.0.0"
        val pendingSha = prefs.getString("pending_sha256", null)
        // The installed hash is computed only when an expected hash was stored.
        val installedSha = if (pendingSha != null) RollbackManager.installedSha(context) else null
        // Example: stored hash "AB12…" and installed "ab12…" give OK because case is ignored,
        // while a null installed hash gives FAILED; only without a stored hash is the version name
        // compared.
        val status = when {
            pendingSha != null ->
                // Hash attestation: the APK actually installed must be the one
                // that was verified pre-install.
                if (installedSha != null && installedSha.equals(pendingSha, ignoreCase = true)) "OK" else "FAILED"
            currentVersion == pendingVersion -> "OK"
            else -> "FAILED"
        }
        if (pendingSha != null) {
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "reportUpdateStatus", "hash_check",
                mapOf("expected" to pendingSha.take(12), "installed" to (installedSha?.take(12) ?: "null"), "status" to status)
            )
        }

        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "reportUpdateStatus", "reporting",
            mapOf("version" to currentVersion, "status" to status)
        )

        try {
            // The status goes out as GET query parameters; the reported version is the one
            // currently running, not the pending one.
            val url = ServerUrlBuilder.buildApiUrl(
                context,
                "Remote/rmFirmware_ReportVersion",
                additionalParams = mapOf("sFwVer" to currentVersion, "sStatus" to status)
            )
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                // Only a 200 clears "pending_version"; on any other status or exception the key
                // stays and the next call reports again.
                if (connection.responseCode == 200) {
                    // The body is read and discarded before the key is cleared.
                    connection.inputStream.use { it.readBytes() }
                    prefs.edit().remove("pending_version").apply()
                    MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "reportUpdateStatus", "success")
                }
            } finally {
                // disconnect runs in finally, so the connection is released on every status.
                connection.disconnect()
            }
        } catch (e: Exception) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "reportUpdateStatus", "failed", mapOf("error" to e.message.toString()))
        }
    }

    /**
     * Sets the hidden downgrade bits on the session's installFlags via
     * reflection; failures are logged and the install proceeds without them.
     */
    private fun setAllowDowngradeFlag(params: PackageInstaller.SessionParams) {
        try {
            // installFlags is not public API, so it is reached by reflection; on a platform
            // without the field the catch below logs and the session keeps its flags.
            val installFlagsField = params.javaClass.getDeclaredField("installFlags")
            installFlagsField.isAccessible = true
            val currentFlags = installFlagsField.getInt(params)
            // The base bit is always set; the next step may add the platform's named constant on
            // top of it.
            var downgradeFlags = 0x80
            try {
                // getInt(null) reads a static field; if the constant is missing, the base bit
                // alone is applied.
                downgradeFlags = 0x80 or PackageManager::class.java.getField("INSTALL_REQUEST_DOWNGRADE").getInt(null)
            } catch (e: Exception) {
                // Constant not present on this platform: keep the base bit only.
            }
            // OR keeps any flags already on the session and only adds the downgrade bits.
            installFlagsField.setInt(params, currentFlags or downgradeFlags)
            // Only informs the logs below; the flag is set whether or not the OS will honour it.
            val osWillPermit = RollbackManager.canSilentlyDowngrade(context)
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "setAllowDowngradeFlag", "flag_set",
                mapOf(
                    "flags" to String.format("0x%08x", downgradeFlags),
                    "apiLevel" to Build.VERSION.SDK_INT.toString(),
                    "os_will_permit_downgrade" to osWillPermit.toString()
                )
            )
            if (!osWillPermit) {
                MasterLogger.log(
                    MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "setAllowDowngradeFlag",
                    "downgrade_will_be_refused",
                    mapOf("note" to "non-debuggable release on API>=31; the OS ignores the flag and refuses the downgrade")
                )
            }
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "setAllowDowngradeFlag",
                "reflection_failed",
                mapOf("error" to e.message.toString(), "type" to e.javaClass.simpleName)
            )
        }
    }

    /**
     * Immutable manifest data passed from the check methods to the download methods; the check
     * methods use copy to change updateAvailable. Sizes use -1 for unknown and optional strings
     * use null. hasSignedFactoryImage tests the same two fields that downloadAndVerifyFactory
     * requires, so a true value means that method will at least attempt the download.
     */
    data class UpdateInfo(
        val updateAvailable: Boolean,
        val version: String,
        val size: Long,
        val downloadUrl: String,
        val sha256: String? = null,
        val signature: String? = null,
        // Monotonic dual of `version` coming from the SERVER manifest; used by
        // parseManifest to decide whether an update is available.
        val versionCode: Long? = null,
        // Factory image, downloaded and verified like the APK. Absent on
        // manifests that don't carry one.
        val factoryUrl: String? = null,
        val factorySize: Long = -1L,
        val factorySha256: String? = null,
        val factorySignature: String? = null,
    ) {
        /** True when this manifest also carries a verifiable factory image. */
        val hasSignedFactoryImage: Boolean get() = factoryUrl != null && factorySignature != null
    }
}
