package com.tallevo.android.util

import android.content.Context
import okhttp3.HttpUrl
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * URL builder for TALLEVO server communication
 * 
 * All server hostnames are configurable via conf.json or provisioning:
 * - api_host: API commands
 * - upload_host: Photo uploads
 * - log_host: Log uploads
 * - update_host: Firmware updates
 * 
 * URL scheme: https:// for external domains, http:// for loopback and RFC1918 private addresses.
 *
 * Built through [HttpUrl] so query values and the configured host are encoded properly.
 */
object ServerUrlBuilder {
    /**
     * Complete photo upload URL on the upload host.
     *
     * NOTE: HttpUploadService constructs the URL internally; use buildPhotoUploadQueryParams() instead.
     */
    @Deprecated(
        message = "Use buildPhotoUploadQueryParams() instead. This method builds a complete URL " +
                 "which is not needed since HttpUploadService constructs the URL internally.",
        replaceWith = ReplaceWith("buildPhotoUploadQueryParams(context, photoTimestamp, batteryLevel, signalStrength)"),
        level = DeprecationLevel.WARNING
    )
    fun buildUploadUrl(
        context: Context,
        photoTimestamp: String,
        batteryLevel: Int = 99,
        signalStrength: Int = 99,
        path: String = "/"
    ): String {
        val imeiStr = IdUtils.getDeviceId(context)
        val appVersion = getAppVersion(context)
        val protocol = ConfigHelper.getProtocolVersion(context)
        val sFileName = "${photoTimestamp}.jpg"
        return applyHost(HttpUrl.Builder(), getUploadHost(context))
            .encodedPath(path)
            .addQueryParameter("imei", imeiStr)
            .addQueryParameter("sVer", appVersion)
            .addQueryParameter("photo_ndtDevice", photoTimestamp)
            .addQueryParameter("DVP", protocol)
            .addQueryParameter("photo_nBattery", batteryLevel.toString())
            .addQueryParameter("pgl", "Remote/NewPhoto")
            .addQueryParameter("sFileName", sFileName)
            .addQueryParameter("signal", signalStrength.toString())
            .build()
            .toString()
    }

    /**
     * Build query parameters for photo upload POST request.
     * 
     * @param context Android context
     * @param photoTimestamp Photo timestamp (ndtDevice parameter)
     * @param batteryLevel Battery level (default: 99)
     * @param signalStrength Signal strength (default: 99)
     * @return Query parameters string to add to URL
     */
    fun buildPhotoUploadQueryParams(
        context: Context,
        photoTimestamp: String,
        batteryLevel: Int = 99,
        signalStrength: Int = 99
    ): String {
        val imeiStr = IdUtils.getDeviceId(context)
        val appVersion = getAppVersion(context)
        val protocol = ConfigHelper.getProtocolVersion(context)
        val sFileName = "${photoTimestamp}.jpg"
        // pgl is URL-encoded: Remote%2FNewPhoto
        val pglEncoded = URLEncoder.encode("Remote/NewPhoto", "UTF-8")

        return listOf(
            "imei=$imeiStr",
            "sVer=$appVersion",
            "photo_ndtDevice=$photoTimestamp",
            "DVP=$protocol",
            "photo_nBattery=$batteryLevel",
            "pgl=$pglEncoded",
            "sFileName=$sFileName",
            "signal=$signalStrength"
        ).joinToString("&")
    }

    /** The capture time [buildPhotoUploadQueryParams] put in [queryParams] (photo_ndtDevice); now without one. */
    fun photoTakenAtMs(queryParams: String): Long =
        Regex("(?:^|&)photo_ndtDevice=(\\d{14})").find(queryParams)
            ?.let { SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(it.groupValues[1])?.time }
            ?: System.currentTimeMillis()

    /**
     * Query parameters for CmdStatus upload; `Remote/CmdStatus` is URL-encoded.
     */
    @Throws(UnsupportedEncodingException::class)
    fun buildCmdStatusQueryParams(
        context: Context,
        filename: String
    ): String {
        val imeiStr = IdUtils.getDeviceId(context)
        val appVersion = getAppVersion(context)
        val protocol = ConfigHelper.getProtocolVersion(context)
        val pgl = URLEncoder.encode("Remote/CmdStatus", "UTF-8")
        return listOf(
            "imei=$imeiStr",
            "sVer=$appVersion",
            "DVP=$protocol",
            "pgl=$pgl",
            "sFileName=$filename"
        ).joinToString("&")
    }

    /**
     * Base URL for uploading to the configured upload host
     * 
     * @param context Application context
     * @param path HTTP path (e.g., "/prod/rest/box/opinion")
     * @return Base URL without query parameters
     */
    fun buildUploadBaseUrl(context: Context, path: String): String {
        return applyHost(HttpUrl.Builder(), getUploadHost(context))
            .encodedPath(path)
            .build()
            .toString()
    }

    /**
     * GET URL for log uploads on the log host.
     */
    fun buildLogUrl(context: Context, pgl: String, sFileName: String, path: String = "/prod/box/log"): String {
        val imeiStr = IdUtils.getDeviceId(context)
        val appVersion = getAppVersion(context)
        val protocol = ConfigHelper.getProtocolVersion(context)
        return applyHost(HttpUrl.Builder(), getLogHost(context))
            .encodedPath(path)
            .addQueryParameter("imei", imeiStr)
            .addQueryParameter("sVer", appVersion)
            .addQueryParameter("DVP", protocol)
            .addQueryParameter("pgl", pgl)
            .addQueryParameter("sFileName", sFileName)
            .build()
            .toString()
    }

    /**
     * GET URL for remote-control commands on the API host, with optional extra query parameters.
     */
    fun buildApiUrl(context: Context, pgl: String, path: String = ServerDefaults.API_PATH, additionalParams: Map<String, String> = emptyMap()): String {
        val imeiStr = IdUtils.getDeviceId(context)
        val appVersion = getAppVersion(context)
        val protocol = ConfigHelper.getProtocolVersion(context)
        return applyHost(HttpUrl.Builder(), getApiHost(context))
            .encodedPath(path)
            .addQueryParameter("imei", imeiStr)
            .addQueryParameter("sVer", appVersion)
            .addQueryParameter("DVP", protocol)
            .addQueryParameter("pgl", pgl)
            .apply { additionalParams.forEach { addQueryParameter(it.key, it.value) } }
            .build()
            .toString()
    }

    /**
     * Generate timestamp filename (local time, Latin digits).
     */
    fun generateTimestampFilename(extension: String = "log"): String {
        val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        return "$timestamp.$extension"
    }

    /**
     * Photo timestamp (local time, Latin digits), without extension.
     */
    fun generatePhotoTimestamp(): String {
        return SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
    }

    /**
     * Get app version from PackageManager
     */
    private fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName!!
        } catch (e: Exception) {
            ExceptionHandler.handle(context, "ServerUrlBuilder", "getAppVersion", e, "Failed to get app version")
            "UNKNOWN_VERSION"
        }
    }
    
    /**
     * Server host getters from conf.json, with built-in defaults
     */
    private fun getApiHost(context: Context): String = 
        ConfManager.getInstance(context).get("api_host") 
            ?: "cmd.boxserver.example"
    
    private fun getUploadHost(context: Context): String = 
        ConfManager.getInstance(context).get("upload_host") 
            ?: "photos.boxserver.example"
    
    private fun getLogHost(context: Context): String = 
        ConfManager.getInstance(context).get("log_host") 
            ?: "diag.boxserver.example"
    
    private fun getUpdateHost(context: Context): String =
        ConfManager.getInstance(context).get("update_host")
            ?: "ota.boxserver.example"

    /**
     * Describes a configured `update_host` that differs from the default; `null` when the device is on
     * the default. A port in the value counts as override, since the default has no port.
     */
    fun describeUpdateHostOverride(context: Context): String? {
        val host = getUpdateHost(context)
        if (host == "ota.boxserver.example") return null
        return "update_host=$host overrides the default ota.boxserver.example"
    }
    
    /**
     * HTTP URL builders for OTA updates
     *
     * URLs:
     * - Latest: <update host>/<product>/<manifestFile>
     * - Versioned manifest: <update host>/<product>/<version>/manifest.json
     *
     * Default manifest file: latest.json
     */
    fun buildUpdateManifestUrl(
        context: Context,
        product: String = "",
        manifestFile: String = "latest.json"
    ): String {
        return applyHost(HttpUrl.Builder(), getUpdateHost(context))
            .addPathSegment(product)
            .addPathSegment(manifestFile)
            .build()
            .toString()
    }

    /** Build versioned manifest URL for an explicit product/version */
    fun buildVersionedManifestUrl(
        context: Context,
        product: String,
        version: String
    ): String {
        return applyHost(HttpUrl.Builder(), getUpdateHost(context))
            .addPathSegment(product)
            .addPathSegment(version)
            .addPathSegment("manifest.json")
            .build()
            .toString()
    }
    
    /**
     * Apply scheme, host and optional port from a host[:port] value to a builder.
     *
     * Host values carrying a scheme, path or trailing slash are not handled.
     */
    private fun applyHost(builder: HttpUrl.Builder, host: String): HttpUrl.Builder {
        val hostOnly = host.substringBefore(':')
        val port = host.substringAfter(':', "").toIntOrNull()
        return builder.apply {
            scheme(schemeFor(host))
            host(hostOnly)
            if (port != null) port(port)
        }
    }

    /** The scheme [applyHost] gives a host[:port] value. */
    fun schemeFor(host: String): String = if (isLocalAddress(host.substringBefore(':'))) "http" else "https"

    /** Conservative RFC1918/loopback IPv4 check — when uncertain, prefer https:// */
    internal fun isLocalAddress(host: String): Boolean {
        if (host.equals("localhost", ignoreCase = true)) return true
        val octets = host.split(*charArrayOf('.')).map { it.toIntOrNull() ?: return false }
        if (octets.size != 4) return false // hostname -> https
        return octets[0] == 127 ||
            octets[0] == 10 ||
            (octets[0] == 192 && octets[1] == 168) ||
            (octets[0] == 172 && octets[1] in 16..31)
    }
}
