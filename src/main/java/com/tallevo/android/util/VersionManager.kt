/*
 * Reads a JSON version manifest from the app's assets once and keeps it as a cached VersionInfo in
 * a single shared instance. Display strings, contract-version lookups and compatibility checks all
 * go through loadVersionInfo, so they share that cache. A failed read or parse caches nothing and
 * returns null, and callers turn that into a fallback string, false or null. Semantic-version
 * parsing, comparison and build-suffix generation do not use the manifest.
 */
package com.tallevo.android.util

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Version management utility
 * Loads the version manifest and checks contract versions
 */
class VersionManager private constructor() {
    
    companion object {
        @Volatile
        private var instance: VersionManager? = null
        
        /**
         * Double-checked locking: the volatile field lets other threads see a fully built object,
         * and the second null check inside synchronized stops two racing callers from each
         * creating an instance.
         */
        fun getInstance(): VersionManager {
            return instance ?: synchronized(this) {
                instance ?: VersionManager().also { instance = it }
            }
        }
        
        private const val TAG = "VersionManager"
        private const val VERSION_MANIFEST_FILE = "version_manifest.json"
    }
    
    /**
     * Version information data class
     */
    data class VersionInfo(
        val app: String,
        val api: Int,
        val cfg: Int,
        val sms: Int,
        val apiMin: Int,
        val cfgMin: Int,
        val smsMin: Int,
        val channel: String,
        val buildDate: String,
        val buildTime: String,
        val commit: String,
        val versionCode: Int,
        val compatibilityMatrix: Map<String, Map<String, String>>
    )
    
    /**
     * Set only after a full successful parse. It stays null after a failure, so the next call
     * reads the asset again.
     */
    private var cachedVersionInfo: VersionInfo? = null
    
    /**
     * Load version information from assets
     */
    fun loadVersionInfo(context: Context): VersionInfo? {
        // Once cached, the value is returned without reading the asset, so the Context passed on
        // later calls does not affect the result.
        return cachedVersionInfo ?: try {
            val jsonString = context.assets.open(VERSION_MANIFEST_FILE)
                .bufferedReader()
                .use { it.readText() }
            
            val jsonObject = JSONObject(jsonString)
            // A missing required object or key makes getJSONObject, getString or getInt throw. The
            // general Exception branch catches it and the method returns null.
            val requires = jsonObject.getJSONObject("requires")
            val buildMetadata = jsonObject.getJSONObject("build_metadata")
            val compatibilityMatrix = jsonObject.getJSONObject("compatibility_matrix")
            
            // Parse compatibility matrix
            val matrixMap = mutableMapOf<String, Map<String, String>>()
            // Each top-level key of compatibility_matrix becomes an outer map key, and its nested
            // object's entries are copied as string pairs.
            compatibilityMatrix.keys().forEach { appVersion ->
                val appVer = compatibilityMatrix.getJSONObject(appVersion)
                val reqMap = mutableMapOf<String, String>()
                appVer.keys().forEach { key ->
                    reqMap[key] = appVer.getString(key)
                }
                matrixMap[appVersion] = reqMap
            }
            
            cachedVersionInfo = VersionInfo(
                app = jsonObject.getString("app"),
                api = jsonObject.getInt("api"),
                cfg = jsonObject.getInt("cfg"),
                sms = jsonObject.getInt("sms"),
                apiMin = requires.getInt("api_min"),
                cfgMin = requires.getInt("cfg_min"),
                smsMin = requires.getInt("sms_min"),
                channel = jsonObject.getString("channel"),
                buildDate = buildMetadata.getString("date"),
                buildTime = buildMetadata.getString("time"),
                commit = buildMetadata.getString("commit"),
                versionCode = buildMetadata.optInt("versionCode", 0),
                compatibilityMatrix = matrixMap
            )
            
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "load_version_info", "version_loaded",
                mapOf("app_version" to cachedVersionInfo?.app.toString())
            )
            
            cachedVersionInfo
        } catch (e: IOException) {
            ExceptionHandler.handle(context, TAG, "loadVersionInfo", e, "Failed to load version manifest")
            null
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "loadVersionInfo", e, "Failed to parse version manifest")
            null
        }
    }
    
    /**
     * Get display version string
     */
    fun getDisplayVersion(context: Context): String {
        val info = loadVersionInfo(context)
        // For example, app "1.2.3" with versionCode 45 gives "1.2.3 (45)" followed by a Build line
        // joining date, time and commit with dots.
        return info?.let {
            "${it.app} (${it.versionCode})" + 
            "\nBuild: ${it.buildDate}.${it.buildTime}.${it.commit}"
        } ?: "Unknown version"
    }
    
    /**
     * Get detailed version info
     */
    fun getDetailedVersion(context: Context): String {
        val info = loadVersionInfo(context)
        return info?.let {
            "App: ${it.app}\n" +
            "API: ${it.api} (min: ${it.apiMin})\n" +
            "CFG: ${it.cfg} (min: ${it.cfgMin})\n" +
            "SMS: ${it.sms} (min: ${it.smsMin})\n" +
            "Channel: ${it.channel}\n" +
            "Build: ${it.buildDate}.${it.buildTime}.${it.commit}"
        } ?: "Version information unavailable"
    }
    
    /**
     * Check if current version supports required contract version
     */
    fun isCompatibleWith(context: Context, requiredApi: Int, requiredCfg: Int, requiredSms: Int): Boolean {
        val info = loadVersionInfo(context) ?: return false
        
        // All three contracts must be at or above the required level. For example, api 3 passes
        // requiredApi 2, but sms 1 fails requiredSms 2 and the result is false.
        return info.api >= requiredApi &&
               info.cfg >= requiredCfg &&
               info.sms >= requiredSms
    }
    
    /**
     * Get contract version for specific component
     */
    fun getContractVersion(context: Context, contractType: String): Int? {
        val info = loadVersionInfo(context) ?: return null
        // Matching is case-insensitive, so "API" and "api" both return info.api.
        return when (contractType.lowercase()) {
            "api" -> info.api
            "cfg" -> info.cfg
            "sms" -> info.sms
            else -> null
        }
    }
    
    /**
     * Generate build metadata suffix
     * Format: +yyyyMMdd.HHmm.commitHash
     */
    fun generateBuildMetadata(commitHash: String = "dev"): String {
        // Locale.US keeps the digits ASCII, and the time comes from the device's default time
        // zone.
        val timestamp = SimpleDateFormat("yyyyMMdd.HHmm", Locale.US).format(Date())
        return "+$timestamp.$commitHash"
    }
    
    /**
     * Parse semantic version
     */
    fun parseSemVer(version: String): Triple<Int, Int, Int>? {
        // Pre-release and build suffixes are accepted but dropped. "1.2.3-beta+7" gives (1,2,3),
        // while "1.2" or "v1.2.3" gives null.
        val regex = """^(\d+)\.(\d+)\.(\d+)(?:-[\w.]+)?(?:\+[\w.]+)?$""".toRegex()
        val match = regex.find(version) ?: return null
        
        // toInt throws NumberFormatException when a digit run is too large for an Int, so such
        // versions return null.
        return try {
            Triple(
                match.groupValues[1].toInt(),  // MAJOR
                match.groupValues[2].toInt(),  // MINOR
                match.groupValues[3].toInt()   // PATCH
            )
        } catch (e: NumberFormatException) {
            null
        }
    }
    
    /**
     * Compare semantic versions
     * Returns: -1 if v1 < v2, 0 if v1 == v2, 1 if v1 > v2
     */
    fun compareSemVer(v1: String, v2: String): Int {
        // An unparseable v1 gives -1 even when v2 is also unparseable. A valid v1 against an
        // unparseable v2 gives 1.
        val ver1 = parseSemVer(v1) ?: return -1
        val ver2 = parseSemVer(v2) ?: return 1
        
        return when {
            // Parts are compared numerically, so "1.10.0" against "1.9.0" is greater at minor 10 >
            // 9. Because suffixes are dropped, "1.0.0-rc" compares equal to "1.0.0".
            ver1.first != ver2.first -> ver1.first.compareTo(ver2.first)
            ver1.second != ver2.second -> ver1.second.compareTo(ver2.second)
            else -> ver1.third.compareTo(ver2.third)
        }
    }
}
