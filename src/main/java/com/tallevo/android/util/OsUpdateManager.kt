package com.tallevo.android.util

import android.app.admin.DevicePolicyManager
import android.app.admin.DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_BATTERY_LOW
import android.app.admin.DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_FILE_NOT_FOUND
import android.app.admin.DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_INCORRECT_OS_VERSION
import android.app.admin.DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_UNKNOWN
import android.app.admin.DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_UPDATE_FILE_INVALID
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.StatFs
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Orquestador de la OTA del OS: chequeo del manifest, descarga resumible
 * verificada (sha256 + firma) e instalación vía installSystemUpdate() como
 * Device Owner. El estado persiste en SharedPreferences.
 */
object OsUpdateManager {
    private const val TAG = "OsUpdateManager"
    private const val PACKAGE_NAME = "package.zip"
    private const val PACKAGE_DIR = "os_update"
    private const val MIN_BATTERY_PERCENT = 50
    /** Factor sobre el tamaño del zip para exigir espacio libre. */
    private const val INSTALL_SIZE_FACTOR = 2.2
    /** Reintentos seguidos sin progreso antes de abortar la descarga. */
    private const val MAX_STALLED_ATTEMPTS = 20
    /** Pausa entre reintentos de descarga. */
    private const val RETRY_DELAY_MS = 15_000L
    /** Espera para que un onInstallUpdateError asincrónico llegue antes del
     *  veredicto de [install]. */
    private const val ERROR_GRACE_MS = 8_000L
    private const val PREFS = "os_update_state"
    private const val KEY_STATUS = "status"
    private const val KEY_TARGET = "target_version"
    private const val KEY_SHA256 = "target_sha256"
    private const val KEY_SIZE = "target_size"
    private const val KEY_ERROR = "last_error"
    /** build.version.ota al momento de SUBMITTED. */
    private const val KEY_SUBMITTED_FROM = "submitted_from_build"
    /** Último chequeo: resultado, versión ofrecida, tamaño y hora. */
    private const val KEY_LAST_CHECK_AT = "last_check_at"
    private const val KEY_LAST_CHECK_AVAILABLE = "last_check_available"
    private const val KEY_LAST_CHECK_SIZE = "last_check_size"
    private const val KEY_LAST_CHECK_RESULT = "last_check_result"

    /**
     * Estado durable de la OTA (SharedPreferences).
     */
    data class State(
        val status: Status,
        val targetVersion: String?,
        val targetSha256: String?,
        val targetSize: Long,
        val lastError: String?,
        /** Bytes del zip ya bajados. */
        val stagedBytes: Long,
    )

    enum class Status {
        /** Nada pendiente. */
        NONE,
        /** El zip está bajado y verificado (sha256 + firma) — listo para instalar. */
        DOWNLOADED,
        /** installSystemUpdate() invocado; pendiente de [reconcileAfterBoot]. */
        SUBMITTED,
        ERROR,
    }

    /**
     * Eco de la última consulta del manifest: resultado, versión ofrecida y hora.
     */
    data class LastCheck(
        /** "available" | "up_to_date" | "no_manifest". */
        val result: String,
        /** Versión ofrecida por el manifest (null si no hubo). */
        val available: String?,
        val sizeBytes: Long,
        val atMillis: Long,
    )

    fun lastCheck(context: Context): LastCheck? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = sp.getLong(KEY_LAST_CHECK_AT, -1L)
        /**
         * A missing timestamp (-1) or zero means no check was ever recorded.
         */
        if (at <= 0L) return null
        return LastCheck(
            result = sp.getString(KEY_LAST_CHECK_RESULT, null) ?: "unknown",
            available = sp.getString(KEY_LAST_CHECK_AVAILABLE, null),
            sizeBytes = sp.getLong(KEY_LAST_CHECK_SIZE, -1L),
            atMillis = at,
        )
    }

    /**
     * productId a partir de `ro.product.name` (fallback `Build.PRODUCT`), en
     * minúsculas: con sufijo `eea` → `oxygenos-<base>-eea`, si no
     * `oxygenos-<producto>-row`.
     */
    fun productId(): String {
        // An empty getprop result falls back to Build.PRODUCT.
        val prop = readProp("ro.product.name").ifBlank { Build.PRODUCT }.lowercase()
        // Example: "abceea" gives "oxygenos-abc-eea", while "abc" gives "oxygenos-abc-row".
        return if (prop.endsWith("eea")) "oxygenos-${prop.removeSuffix("eea")}-eea" else "oxygenos-$prop-row"
    }

    /** El build.version.ota (fallback Build.DISPLAY) contra el que se compara el manifest. */
    fun currentOtaVersion(): String {
        return readProp("ro.build.version.ota").ifBlank { Build.DISPLAY }
    }

    /** Estado actual de la OTA (con los bytes ya bajados del zip staged). */
    fun state(context: Context): State {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored name that no longer matches a Status value reads as NONE instead of throwing.
        val status = runCatching {
            Status.valueOf(sp.getString(KEY_STATUS, null) ?: Status.NONE.name)
        }.getOrDefault(Status.NONE)
        val staged = packageFile(context)
        return State(
            status = status,
            targetVersion = sp.getString(KEY_TARGET, null),
            targetSha256 = sp.getString(KEY_SHA256, null),
            targetSize = sp.getLong(KEY_SIZE, -1L),
            lastError = sp.getString(KEY_ERROR, null),
            stagedBytes = if (staged.exists()) staged.length() else 0L,
        )
    }

    private fun setState(context: Context, status: Status, target: String? = null, sha256: String? = null, size: Long? = null, error: String? = null) {
        val ed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        ed.putString(KEY_STATUS, status.name)
        // A null argument leaves the stored value untouched, so callers can change the status
        // without losing the target.
        if (target != null) ed.putString(KEY_TARGET, target)
        if (sha256 != null) ed.putString(KEY_SHA256, sha256)
        if (size != null) ed.putLong(KEY_SIZE, size)
        // The error is always written, so passing null clears any previous error.
        ed.putString(KEY_ERROR, error)
        // Al entrar a SUBMITTED, anclar el build actual.
        if (status == Status.SUBMITTED) {
            // Records the build the install started from, read through getprop at this moment.
            ed.putString(KEY_SUBMITTED_FROM, currentOtaVersion())
        }
        // apply() writes asynchronously, but later reads through the same SharedPreferences
        // instance already see the new values.
        ed.apply()
    }

    /** Borra el zip staged y resetea el estado (re-bajada limpia, o abort). */
    fun clear(context: Context) {
        packageFile(context).delete()
        // This also wipes the last-check record and the submitted-from build.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Cierra el ciclo de la OTA al arrancar: si había un install SUBMITTED y el
     * build actual ya es el target, la OTA se aplicó y se limpia el estado.
     */
    fun reconcileAfterBoot(context: Context) {
        val st = state(context)
        // When the build differs from the target, SUBMITTED stays as it is and is checked again on
        // the next boot.
        if (st.status == Status.SUBMITTED && st.targetVersion == currentOtaVersion()) {
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
                "reconcile", "os_update_applied",
                mapOf("version" to currentOtaVersion()),
            )
            clear(context)
        }
    }

    /** Resultado de [check]. */
    sealed class CheckResult {
        data class Found(val available: Available) : CheckResult()
        /** No hubo manifest para el productId consultado. */
        object NoManifest : CheckResult()
        /** El manifest ofrece la versión que el dispositivo ya corre. */
        object UpToDate : CheckResult()
    }

    data class Available(
        val version: String,
        val size: Long,
        val sha256: String?,
        val signature: String?,
        val downloadUrl: String,
    )

    /**
     * Consulta el manifest para [productId]; con [version] pide esa versión
     * concreta, si no la última publicada. Registra el resultado en [lastCheck].
     */
    suspend fun check(context: Context, version: String? = null): CheckResult {
        val pid = productId()
        val um = UpdateManager(context)
        /**
         * The latest lookup is made against "0.0.0" rather than the current build, so comparing
         * with the current build happens below.
         */
        val m = if (version == null) um.checkUpdateStatic("0.0.0", pid) else um.checkUpdateStaticVersion(version, pid)
        if (m == null) {
            recordCheck(context, "no_manifest", null, -1L)
            return CheckResult.NoManifest
        }
        /**
         * Only a latest-version lookup can report UpToDate. An explicit version is returned as
         * Found even when it equals the running build.
         */
        if (version == null && m.version == currentOtaVersion()) {
            recordCheck(context, "up_to_date", null, -1L)
            return CheckResult.UpToDate
        }
        recordCheck(context, "available", m.version, m.size)
        return CheckResult.Found(Available(m.version, m.size, m.sha256, m.signature, m.downloadUrl))
    }

    private fun recordCheck(context: Context, result: String, available: String?, size: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_CHECK_RESULT, result)
            .putString(KEY_LAST_CHECK_AVAILABLE, available)
            .putLong(KEY_LAST_CHECK_SIZE, size)
            .putLong(KEY_LAST_CHECK_AT, System.currentTimeMillis())
            .apply()
    }

    sealed class DownloadResult {
        data class Ok(val version: String, val bytes: Long) : DownloadResult()
        data class RefusedNoWifi(val transport: String, val sizeMb: Long) : DownloadResult()
        data class RefusedNoSpace(val neededMb: Long, val freeMb: Long) : DownloadResult()
        data class Failed(val reason: String) : DownloadResult()
    }

    /**
     * Descarga el zip + verifica firma + sha256.
     *
     * Resumible: si hay un .zip parcial DEL MISMO target lo continúa vía Range
     * ([httpDownloadResumable]). Reintenta mientras haya progreso.
     */
    suspend fun download(context: Context, available: Available, force: Boolean): DownloadResult = withContext(Dispatchers.IO) {
        // Sin WiFi solo se baja si se fuerza.
        val onWifi = NetworkManager.isActiveNetworkWifi(context)
        val transport = NetworkManager.activeNetworkTransport(context)
        if (!onWifi && !force) {
            setState(context, Status.ERROR, target = available.version, sha256 = available.sha256, size = available.size,
                error = "refused_no_wifi (transport=$transport)")
            // Example: 1,500,000,000 bytes is reported as 1430 MB.
            return@withContext DownloadResult.RefusedNoWifi(transport, available.size / 1024 / 1024)
        }
        if (!onWifi) MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
            TAG, "download_forced_off_wifi", mapOf("transport" to transport, "size_mb" to available.size / 1024 / 1024))

        // Espacio: el tamaño del zip por [INSTALL_SIZE_FACTOR].
        val needed = (available.size.toDouble() * INSTALL_SIZE_FACTOR).toLong()
        val free = freeBytes(context)
        if (free < needed) {
            setState(context, Status.ERROR, target = available.version, sha256 = available.sha256, size = available.size,
                error = "refused_no_space (need ${needed / 1024 / 1024} MB, free ${free / 1024 / 1024} MB)")
            return@withContext DownloadResult.RefusedNoSpace(needed / 1024 / 1024, free / 1024 / 1024)
        }

        val stage = packageFile(context)
        stage.parentFile?.mkdirs()
        // Si el staged es de OTRO target, borrarlo.
        val prevTarget = state(context).targetVersion
        // A partial zip of a different version would corrupt the resume, so it is removed before
        // Range requests continue from its length.
        if (stage.exists() && prevTarget != null && prevTarget != available.version) stage.delete()
        // The new target is recorded before any bytes arrive. A later call can then tell whether
        // the staged partial belongs to the same version.
        setState(context, Status.NONE, target = available.version, sha256 = available.sha256, size = available.size, error = null)

        // Cada reintento sigue desde stage.length(); se aborta tras
        // [MAX_STALLED_ATTEMPTS] intentos seguidos sin progreso.
        var lastError = "?"
        // The stall counter resets whenever the staged file grows. An HTTP error that returns
        // false counts as a stall just like an exception does. With 20 stalls and a delay of
        // RETRY_DELAY_MS between them, the download gives up after at least 19 × 15 s = 285 s of
        // waiting without progress.
        var leastProgress = stage.length()
        var leastProgressAt = 0
        while (true) {
            val done = runCatching {
                httpDownloadResumable(available.downloadUrl, stage, available.size)
            }.getOrElse { e ->
                lastError = "${e::class.java.simpleName} ${e.message}"
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH,
                    TAG, "download_attempt_failed", mapOf("error" to lastError, "staged" to stage.length(), "stalled_attempts" to leastProgressAt))
                false
            }
            // Only true when the file reached available.size, or the size is unknown.
            if (done) break
            val cur = stage.length()
            if (cur > leastProgress) {
                leastProgress = cur
                leastProgressAt = 0
            } else {
                leastProgressAt++
            }
            if (leastProgressAt >= MAX_STALLED_ATTEMPTS) {
                setState(context, Status.ERROR, target = available.version, sha256 = available.sha256, size = available.size,
                    error = "download_failed after $MAX_STALLED_ATTEMPTS stalled attempts (${stage.length()}/${available.size}): $lastError")
                return@withContext DownloadResult.Failed("no progress after $MAX_STALLED_ATTEMPTS attempts (${stage.length()}/${available.size} bytes): $lastError")
            }
            delay(RETRY_DELAY_MS)
        }

        // Verificar: sha256 + FIRMA; sin firma no se acepta.
        val sig = available.signature
        // An unsigned manifest is rejected only after the download, and the fully downloaded zip
        // is deleted.
        if (sig == null) {
            stage.delete()
            setState(context, Status.ERROR, target = available.version, size = available.size, error = "manifest_unsigned")
            return@withContext DownloadResult.Failed("manifest carries no signature")
        }
        // On failure the zip is deleted, so the next download starts from zero.
        if (!FirmwareSignature.verifyIntegrityAndSignature(context, stage, available.sha256, sig)) {
            stage.delete()
            setState(context, Status.ERROR, target = available.version, sha256 = available.sha256, size = available.size, error = "verification_failed")
            return@withContext DownloadResult.Failed("sha256/signature verification failed")
        }

        setState(context, Status.DOWNLOADED, target = available.version, sha256 = available.sha256, size = available.size, error = null)
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            "os_download", "verified", mapOf("version" to available.version, "bytes" to stage.length()))
        DownloadResult.Ok(available.version, stage.length())
    }

    /**
     * GET con resume por byte offset (Range). Devuelve true si el archivo
     * quedó con el tamaño esperado.
     */
    private fun httpDownloadResumable(url: String, target: File, expectedSize: Long): Boolean {
        val start = if (target.exists()) target.length() else 0L
        // Ya completo? Si es mayor, hay basura: lo borramos y reiniciamos.
        if (expectedSize > 0 && start == expectedSize) return true
        // A file longer than expected cannot be resumed. It is deleted and this call recurses
        // once, starting again from zero.
        if (expectedSize > 0 && start > expectedSize) {
            target.delete()
            return httpDownloadResumable(url, target, expectedSize)
        }
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000; readTimeout = 60_000
            if (start > 0) setRequestProperty("Range", "bytes=$start-")
        }
        conn.connect()
        val code = conn.responseCode
        val resumed = code == HttpURLConnection.HTTP_PARTIAL // 206
        if (code != HttpURLConnection.HTTP_OK && !resumed) {
            MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                "os_download", "http_error", mapOf("code" to code, "resume_offset" to start))
            conn.disconnect(); return false
        }
        // Si pidimos resume pero el server mandó 200 (ignoró el Range),
        // arrancar de cero: si no, bytes duplicados al principio.
        if (start > 0 && !resumed) target.delete()
        try {
            conn.inputStream.use { src ->
                if (resumed) {
                    // A 206 body starts at the requested offset, so writing begins at `start` and
                    // keeps the bytes already on disk.
                    RandomAccessFile(target, "rw").use { raf ->
                        raf.seek(start)
                        val buf = ByteArray(1 shl 16)
                        while (true) {
                            val n = src.read(buf); if (n < 0) break; raf.write(buf, 0, n)
                        }
                    }
                } else {
                    // The `false` argument truncates, so a 200 body always replaces any previous
                    // content.
                    FileOutputStream(target, false).use { out -> src.copyTo(out) }
                }
            }
        } finally {
            conn.disconnect()
        }
        // An expectedSize of zero or less means the size is unknown, and then any finished
        // transfer counts as complete.
        return expectedSize <= 0 || target.length() == expectedSize
    }

    sealed class InstallResult {
        object Submitted : InstallResult()
        data class Refused(val reason: String) : InstallResult()
        data class Error(val code: Int, val name: String, val message: String) : InstallResult()
    }

    /**
     * Instala el zip staged vía la Device Policy API (Device Owner).
     * La aplicación se confirma tras el reboot en [reconcileAfterBoot].
     */
    suspend fun install(context: Context): InstallResult = withContext(Dispatchers.IO) {
        val st = state(context)
        val stage = packageFile(context)
        // Only a package that reached DOWNLOADED, and so passed sha256 and signature checks, may
        // be installed.
        if (st.status != Status.DOWNLOADED || !stage.exists()) {
            return@withContext InstallResult.Refused("no verified package staged (status=${st.status})")
        }
        // Ya estamos en el target? limpiar y salir.
        if (st.targetVersion == currentOtaVersion()) {
            clear(context)
            return@withContext InstallResult.Refused("box already runs ${st.targetVersion}")
        }
        // Batería mínima; un nivel desconocido (< 0) no bloquea.
        val bi = BatteryInfoProvider.getBatteryInfo(context)
        // Example: level 49 is refused, while -1 (unknown) and 50 proceed.
        if (bi.level >= 0 && bi.level < MIN_BATTERY_PERCENT) {
            return@withContext InstallResult.Refused("battery ${bi.level}% < ${MIN_BATTERY_PERCENT}%")
        }
        // Device owner — sin él NO hay install desatendido posible
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            return@withContext InstallResult.Refused("not device owner")
        }
        // Integridad: el zip staged puede haber sido corrompido.
        if (st.targetSha256 != null && !FirmwareSignature.sha256Hex(stage).equals(st.targetSha256, ignoreCase = true)) {
            stage.delete()
            setState(context, Status.ERROR, target = st.targetVersion, sha256 = st.targetSha256, size = st.targetSize,
                error = "staged_package_corrupt")
            return@withContext InstallResult.Refused("staged package no longer matches its sha256")
        }

        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        // InstallSystemUpdateCallback solo informa errores: se persisten y loguean.
        val callback = object : DevicePolicyManager.InstallSystemUpdateCallback() {
            override fun onInstallUpdateError(errorCode: Int, errorMessage: String) {
                val name = errorName(errorCode)
                setState(context, Status.ERROR, target = st.targetVersion, sha256 = st.targetSha256,
                    size = st.targetSize, error = "install_error $errorCode/$name: $errorMessage")
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH,
                    "os_install", "install_error", mapOf("code" to errorCode, "name" to name, "message" to errorMessage))
            }
        }
        // Marcar SUBMITTED antes de llamar.
        setState(context, Status.SUBMITTED, target = st.targetVersion, sha256 = st.targetSha256,
            size = st.targetSize, error = null)
        try {
            // mainExecutor runs the error callback on the main thread. Its only effect is the
            // ERROR state that is read back after the grace delay.
            dpm.installSystemUpdate(admin, Uri.fromFile(stage), context.mainExecutor, callback)
        } catch (e: Exception) {
            setState(context, Status.ERROR, target = st.targetVersion, sha256 = st.targetSha256,
                size = st.targetSize, error = "install_exception: ${e::class.java.simpleName} ${e.message}")
            return@withContext InstallResult.Error(-1, e::class.java.simpleName, e.message ?: "")
        }
        // Dar tiempo a un onInstallUpdateError asincrónico antes del veredicto.
        delay(ERROR_GRACE_MS)
        val after = state(context)
        if (after.status == Status.ERROR) {
            // Async rejections carry the code and message only in lastError, so -1 and "REJECTED"
            // stand in for them here.
            return@withContext InstallResult.Error(-1, "REJECTED", after.lastError ?: "rejected")
        }

        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH,
            "os_install", "submitted", mapOf("version" to (st.targetVersion ?: "?"), "note" to "no success callback; box reboots by itself when applied"))
        InstallResult.Submitted
    }

    private fun errorName(code: Int) = when (code) {
        UPDATE_ERROR_UNKNOWN -> "UNKNOWN"
        UPDATE_ERROR_INCORRECT_OS_VERSION -> "INCORRECT_OS_VERSION"
        UPDATE_ERROR_UPDATE_FILE_INVALID -> "UPDATE_FILE_INVALID"
        UPDATE_ERROR_FILE_NOT_FOUND -> "FILE_NOT_FOUND"
        UPDATE_ERROR_BATTERY_LOW -> "BATTERY_LOW"
        else -> "CODE_$code"
    }

    /** Fecha ISO-8601 con offset para la telemetría. */
    private fun isoDate(epochMillis: Long): String {
        // XXX prints the offset of the default time zone, for example +02:00, or Z for UTC.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            .format(Date(epochMillis))
    }

    /**
     * Telemetría de estado: estado + versión actual + transporte +
     * espacio + último error + último chequeo.
     */
    fun statusJson(context: Context): JSONObject {
        val st = state(context)
        return JSONObject().apply {
            put("product", productId()); put("current", currentOtaVersion())
            put("display", Build.DISPLAY); put("android", Build.VERSION.RELEASE)
            put("securityPatch", Build.VERSION.SECURITY_PATCH)
            put("status", st.status.name); put("target", st.targetVersion ?: JSONObject.NULL)
            put("targetSize", st.targetSize); put("stagedBytes", st.stagedBytes)
            put("transport", NetworkManager.activeNetworkTransport(context).uppercase())
            put("freeBytes", freeBytes(context)); put("lastError", st.lastError ?: JSONObject.NULL)
            // Qué se miró y cuándo — el eco del último chequeo.
            val lc = lastCheck(context)
            put("lastCheck", if (lc == null) JSONObject.NULL else JSONObject().apply {
                put("result", lc.result); put("available", lc.available ?: JSONObject.NULL)
                put("sizeBytes", lc.sizeBytes); put("at", isoDate(lc.atMillis))
            })
        }
    }

    /** Ubicación del zip OTA staged, en el directorio externo de la app. */
    fun packageFile(context: Context): File =
        File(File(context.getExternalFilesDir(null), PACKAGE_DIR), PACKAGE_NAME)

    /** Espacio libre de la partición donde vive el zip. */
    private fun freeBytes(context: Context): Long = try {
        // Falls back to internal storage when external storage is unavailable.
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        // Any failure reports 0 free bytes, which makes download refuse for lack of space.
        StatFs(dir.absolutePath).availableBytes
    } catch (_: Exception) { 0L }

    private fun readProp(name: String): String = try {
        // Any failure returns "", which callers replace with a Build field through ifBlank.
        val p = Runtime.getRuntime().exec(arrayOf("getprop", name))
        p.inputStream.bufferedReader().use { it.readText().trim() }
    } catch (_: Exception) { "" }
}
