package com.tallevo.android.util

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import java.io.File

/**
 * Prueba mínima de si la app, como Device Owner, puede instalar un update del OS con
 * installSystemUpdate. Solo hace la llamada y registra lo que responde Android.
 *
 * Antes de llamar esto hay que tener: ota.zip legible en la ruta y estar como Device Owner.
 */
object OsUpdateFeasibilityTester {

    private const val TAG = "OS_UPDATE_TEST"

    /**
     * @param requestedPath ruta al OTA; si es null/blank usa ota_test/ota.zip dentro del
     *   directorio externo de la app.
     */
    fun run(context: Context, requestedPath: String?) {
        // Device and slot details are logged first, so every later abort or error can be matched
        // to the build it ran on.
        logBoth(
            "start",
            mapOf(
                "model" to Build.MODEL,
                "build" to Build.DISPLAY,
                "android" to Build.VERSION.RELEASE,
                "security_patch" to Build.VERSION.SECURITY_PATCH,
                "slot" to getProp("ro.boot.slot_suffix"),
                "ota_version_prop" to getProp("ro.build.version.ota"),
            ),
        )

        val updateFile = if (!requestedPath.isNullOrBlank()) {
            File(requestedPath)
        } else {
            File(context.getExternalFilesDir(null), "ota_test/ota.zip")
        }
        // The file is checked before Device Owner status, so a missing file is reported even on a
        // device that is not provisioned.
        if (!updateFile.exists() || !updateFile.canRead()) {
            logBoth("abort", mapOf("reason" to "ota_file_not_readable", "path" to updateFile.absolutePath))
            return
        }
        logBoth(
            "ota_file_ok",
            mapOf("path" to updateFile.absolutePath, "size_mb" to (updateFile.length() / (1024 * 1024))),
        )

        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // installSystemUpdate throws SecurityException for a caller that is not an owner. Checking
        // here gives a distinct abort reason instead.
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            logBoth("abort", mapOf("reason" to "not_device_owner"))
            return
        }

        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        try {
            // This call needs API 29. The callback runs on the main thread through mainExecutor.
            dpm.installSystemUpdate(
                admin,
                Uri.fromFile(updateFile),
                context.mainExecutor,
                object : DevicePolicyManager.InstallSystemUpdateCallback() {
                    // The callback only reports failures. A successful install produces no event
                    // here.
                    override fun onInstallUpdateError(errorCode: Int, errorMessage: String) {
                        logBoth(
                            "install_error",
                            mapOf(
                                "error_code" to errorCode,
                                "error_name" to errorCodeName(errorCode),
                                "error_message" to errorMessage,
                            ),
                        )
                    }
                },
            )
            // Solo se encoló la instalación
            logBoth("install_submitted", mapOf("note" to "no success callback exists; watch update_engine progress, then reboot to switch slot"))
        } catch (e: Exception) {
            // Any exception, including SecurityException, is logged by its simple class name and
            // message only. Nothing is rethrown.
            logBoth("install_exception", mapOf("exception" to e.javaClass.simpleName, "message" to (e.message ?: "none")))
        }
    }

    /** Nombre legible del código de error de InstallSystemUpdateCallback. */
    private fun errorCodeName(code: Int): String = when (code) {
        // These values match the InstallSystemUpdateCallback error constants. Any other code is
        // logged with its raw value.
        1 -> "UPDATE_ERROR_UNKNOWN"
        2 -> "UPDATE_ERROR_INCORRECT_OS_VERSION"
        3 -> "UPDATE_ERROR_UPDATE_FILE_INVALID"
        4 -> "UPDATE_ERROR_FILE_NOT_FOUND"
        5 -> "UPDATE_ERROR_BATTERY_LOW"
        else -> "UNKNOWN_CODE_$code"
    }

    /**
     * Empty getprop output becomes "unset", and any failure to run it becomes "unavailable", so
     * the start event always has both keys.
     */
    private fun getProp(name: String): String = try {
        Runtime.getRuntime().exec(arrayOf("getprop", name)).inputStream.bufferedReader().use { it.readText() }.trim()
            .ifEmpty { "unset" }
    } catch (e: Exception) {
        "unavailable"
    }

    /** Logcat con tag propio y MasterLogger. */
    private fun logBoth(event: String, data: Map<String, Any>) {
        // Values are joined as key=value separated by spaces. A value that contains spaces cannot
        // be split back unambiguously.
        Log.i(TAG, "$event ${data.entries.joinToString(" ") { "${it.key}=${it.value}" }}")
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "os_update_feasibility",
            event,
            data.mapValues { it.value.toString() },
        )
    }
}
