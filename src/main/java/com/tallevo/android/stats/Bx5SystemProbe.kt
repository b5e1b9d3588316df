package com.tallevo.android.stats

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.Settings
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import android.telephony.TelephonyManager

import com.tallevo.android.util.NetworkManager

import java.util.Locale

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * OS / hardware probe for the BX5 status batch. Pure Android-framework reads. Most reads catch
 * their own failures and return a default (null / 0 / empty) instead of throwing.
 */
object Bx5SystemProbe {

    // ── Time ──────────────────────────────────────────────────────────────────

    fun uptimeSeconds(): Long = SystemClock.elapsedRealtime() / 1000

    // ── Thermal ───────────────────────────────────────────────────────────────

    fun thermalStatus(context: Context): String = thermalLabel(thermalLevel(context))

    fun thermalLevel(context: Context): Int {
        return try {
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
        } catch (e: Exception) {
            // 0 matches no branch in thermalLabel, so a failed read reports "NONE".
            0
        }
    }

    /** PowerManager.THERMAL_STATUS_* → the status enum the site accepts. */
    fun thermalLabel(level: Int): String = when (level) {
        1 -> "LIGHT"
        2 -> "MODERATE"
        3 -> "SEVERE"
        4 -> "CRITICAL"
        5 -> "EMERGENCY"
        6 -> "SHUTDOWN"
        else -> "NONE"
    }

    // ── Memory ────────────────────────────────────────────────────────────────

    data class MemorySnapshot(val totalMb: Int, val availMb: Int, val lowMemory: Boolean)

    fun memory(context: Context): MemorySnapshot = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        val mb = 1024L * 1024L
        MemorySnapshot(
            totalMb = (info.totalMem / mb).toInt(),
            availMb = (info.availMem / mb).toInt(),
            lowMemory = info.lowMemory,
        )
    }.getOrElse { MemorySnapshot(totalMb = 0, availMb = 0, lowMemory = false) }

    data class HeapSnapshot(val usedMb: Int, val maxMb: Int)

    fun heap(): HeapSnapshot {
        val rt = Runtime.getRuntime()
        val mb = 1024L * 1024L
        /**
         * Used means allocated minus free inside the current heap. max is the ceiling the runtime
         * may grow to.
         */
        val used = (rt.totalMemory() - rt.freeMemory()) / mb
        val max = rt.maxMemory() / mb
        return HeapSnapshot(usedMb = used.toInt(), maxMb = max.toInt())
    }

    /** ANR count is Android 11+ only; a best-effort count since [sinceMs]. Otherwise 0. */
    fun anrCountSince(context: Context, sinceMs: Long): Int {
        // The exit-reason API exists only from API 30, so older devices report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 0
        return runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A pid of 0 and maxNum of 0 ask for all recorded exits of this package. The timestamp
            // filter then narrows them to the window.
            val reasons = am.getHistoricalProcessExitReasons(context.packageName, 0, 0)
            reasons.count { it.reason == ApplicationExitInfo.REASON_ANR && it.timestamp >= sinceMs }
        }.getOrElse { 0 }
    }

    // ── Traffic (TrafficStats-derived, cumulative since boot) ─────────────────

    data class TrafficSnapshot(val mobileBytes: Long, val totalBytes: Long)

    fun traffic(): TrafficSnapshot {
        /**
         * Each TrafficStats call may return -1. The sums are clamped below.
         */
        val mobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()
        val total = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        // TrafficStats returns -1 on unsupported; clamp so the payload never carries -1/-1.
        return TrafficSnapshot(
            mobileBytes = mobile.coerceAtLeast(0L),
            totalBytes = total.coerceAtLeast(0L),
        )
    }

    // ── Per-app data-usage delta over a window ────────────────────────────────

    data class AppDataUsage(val mobileBytes: Long, val wifiBytes: Long)

    /** NetworkStatsManager per-UID totals for this app over [fromMs]..[toMs]; null if the query fails. */
    fun appDataUsage(context: Context, fromMs: Long, toMs: Long): AppDataUsage? {
        /**
         * An empty or reversed window gives zeros without querying. This differs from null, which
         * means the query failed.
         */
        if (toMs <= fromMs) return AppDataUsage(0, 0)
        return runCatching {
            val nsm = context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
            val uid = Process.myUid()
            fun sum(type: Int): Long {
                val stats = nsm.queryDetailsForUid(type, null, fromMs, toMs, uid)
                var total = 0L
                // One Bucket is reused and refilled by each getNextBucket call.
                val bucket = NetworkStats.Bucket()
                while (stats.hasNextBucket()) {
                    stats.getNextBucket(bucket)
                    total += bucket.rxBytes + bucket.txBytes
                }
                stats.close()
                return total
            }
            // Mobile and Wi-Fi are queried in turn. A failure in either one makes the whole result
            // null rather than partial.
            AppDataUsage(
                mobileBytes = sum(ConnectivityManager.TYPE_MOBILE),
                wifiBytes = sum(ConnectivityManager.TYPE_WIFI),
            )
        }.getOrNull()
    }

    // ── Cellular identity (MCC + MNC) ─────────────────────────────────────────

    data class CellNetwork(val mcc: String?, val mnc: String?)

    /** Null keys when there is no network operator or the telephony read fails. */
    fun cellNetwork(context: Context): CellNetwork = runCatching {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The network operator is "MCCMNC" (first 3 digits are the MCC, the remainder is the MNC).
        val id = tm.networkOperator?.takeIf { it.length >= 5 }
        if (id == null) {
            CellNetwork(mcc = null, mnc = null)
        } else {
            CellNetwork(mcc = id.substring(0, 3), mnc = id.substring(3))
        }
    }.getOrDefault(CellNetwork(mcc = null, mnc = null))

    // ── Radio signal (single active band → signalStrength / signalQuality) ────

    data class RadioMeasure(val signalPercent: Int, val qualityPercent: Int?)

    fun radioMeasure(context: Context): RadioMeasure = runCatching {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // With no SignalStrength available, the result is 0% signal and no quality.
        val signal = tm.signalStrength ?: return@runCatching RadioMeasure(0, null)
        // Bars range from 0 to 4, so the fallback is 0, 25, 50, 75 or 100.
        val fallback = signal.level * 25 // 0..4 bars → rough %
        // The first recognised cell type in list order wins, not the newest technology. Types not
        // matched below are skipped.
        for (css in signal.cellSignalStrengths) {
            when {
                css is CellSignalStrengthNr -> return@runCatching RadioMeasure(
                    signalPercent = pctFromRsrp(css.ssRsrp) ?: fallback,
                    qualityPercent = pctFromRsrq(css.ssRsrq),
                )
                css is CellSignalStrengthLte -> return@runCatching RadioMeasure(
                    signalPercent = pctFromRsrp(css.rsrp) ?: fallback,
                    qualityPercent = pctFromRsrq(css.rsrq),
                )
                // The WCDMA dBm reading goes through the RSRP scale, so -120..-50 dBm maps to
                // 0..100.
                css is CellSignalStrengthWcdma -> return@runCatching RadioMeasure(
                    signalPercent = pctFromRsrp(css.dbm) ?: fallback,
                    qualityPercent = if (Build.VERSION.SDK_INT >= 30) pctFromEcNo(css.ecNo) else null,
                )
                css is CellSignalStrengthGsm -> return@runCatching RadioMeasure(
                    signalPercent = pctFromGsmDbm(css.dbm) ?: fallback,
                    qualityPercent = null,
                )
            }
        }
        // No recognised cell type was found, so only the bar count is reported.
        RadioMeasure(signalPercent = fallback, qualityPercent = null)
    }.getOrDefault(RadioMeasure(signalPercent = 0, qualityPercent = null))

    // Linear dBm→percent. Unavailable sentinels (CellInfo.UNAVAILABLE == Int.MAX_VALUE, or an
    // out-of-range reading) return null so the caller falls back to the bar count.
    private fun pctFromRsrp(dbm: Int): Int? = if (dbm == Int.MAX_VALUE || dbm >= 0 || dbm < -160) null else
        (((dbm + 120) * 100) / 70).coerceIn(0, 100) // -120 dBm→0 .. -50 dBm→100
    /**
     * For example, -11 dB gives 9*100/17 = 52, truncated. Readings from -34 to -20 clamp to 0.
     */
    private fun pctFromRsrq(db: Int): Int? = if (db == Int.MAX_VALUE || db > 0 || db < -34) null else
        (((db + 20) * 100) / 17).coerceIn(0, 100)   // -20 dB→0 .. -3 dB→100
    /**
     * For example, -12 dB gives 12*100/25 = 48. A reading of 1 gives 100.
     */
    private fun pctFromEcNo(db: Int): Int? = if (db == Int.MAX_VALUE || db > 1 || db < -24) null else
        (((db + 24) * 100) / 25).coerceIn(0, 100)
    /**
     * -113 dBm maps to 0 and -51 dBm maps to 100. For example, -80 gives 33*100/62 = 53.
     */
    private fun pctFromGsmDbm(dbm: Int): Int? = if (dbm == Int.MAX_VALUE || dbm >= 0) null else
        (((dbm + 113) * 100) / 62).coerceIn(0, 100)

    // ── Airplane mode ─────────────────────────────────────────────────────────

    fun isAirplaneModeOn(context: Context): Boolean = runCatching {
        // Any non-zero setting value counts as on.
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON) != 0
    }.getOrDefault(false)

    // ── Internet availability ─────────────────────────────────────────────────

    /**
     * The active network's bearer: "WIFI" for Wi-Fi, "CELLULAR" for cellular, ethernet and other
     * transports, "NO_CONNECTION" otherwise. Read through NetworkManager's transport probe.
     */
    fun activeChannel(context: Context): String =
        when (NetworkManager.activeNetworkTransport(context)) {
            "wifi" -> "WIFI"
            "cellular", "ethernet", "other" -> "CELLULAR"
            else -> "NO_CONNECTION"
        }

    /**
     * Bearer classification for the hourly sample: same mapping as [activeChannel], with "OFFLINE"
     * instead of "NO_CONNECTION" as the no-network value.
     */
    fun hourlyConnectivityType(context: Context): String =
        when (NetworkManager.activeNetworkTransport(context)) {
            "wifi" -> "WIFI"
            "cellular", "ethernet", "other" -> "CELLULAR"
            else -> "OFFLINE"
        }

    /** True when the active network has the internet capability. */
    fun isDataConnected(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // A null active network yields null capabilities, which reads as not connected.
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(false)

    /**
     * Wi-Fi quality 0-100 from a Wi-Fi RSSI in dBm. Linear: −100 dBm → 0, −50 dBm and above → 100,
     * clamped; a non-negative (invalid) reading gives 0.
     */
    fun wifiSignalPercent(rssiDbm: Int): Int =
        if (rssiDbm >= 0) 0 else ((rssiDbm + 100) * 2).coerceIn(0, 100)

    // ── Network type + data state labels ──────────────────────────────────────

    /**
     * Coarse generation of a network-type description, matched on its leading token
     * ("5G" / "4G" / "3G" / "2G"); null for anything else.
     */
    fun networkTypeLabel(described: String): String? = when {
        described.startsWith("5G") -> "5G"
        described.startsWith("4G") -> "4G"
        described.startsWith("3G") -> "3G"
        described.startsWith("2G") -> "2G"
        else -> null
    }

    /**
     * Normalise a data-connection state name (case-insensitive) to CONNECTED / CONNECTING /
     * SUSPENDED; any other value maps to DISCONNECTED.
     */
    fun dataStateLabel(described: String): String = when (described.lowercase(Locale.US)) {
        "connected" -> "CONNECTED"
        "connecting" -> "CONNECTING"
        "suspended" -> "SUSPENDED"
        else -> "DISCONNECTED"
    }

    // ── Storage volumes ───────────────────────────────────────────────────────

    data class VolumeSnapshot(
        val location: String,
        val type: String,
        val totalBytes: Long,
        val freeBytes: Long,
        val label: String,
        val serialNumber: String?,
    )

    fun storageVolumes(context: Context): List<VolumeSnapshot> {
        val out = mutableListOf<VolumeSnapshot>()
        // Internal FLASH — the /data partition.
        runCatching {
            val data = Environment.getDataDirectory()
            val stat = StatFs(data.absolutePath)
            val total = stat.totalBytes
            val free = stat.availableBytes
            // The label uses the rounded marketing size, while totalBytes keeps the raw value.
            val label = "INTERNAL_${marketingCapacityGb(stat.totalBytes)}GB"
            // Build.getSerial() needs a privileged permission; without it the serial stays null.
            var serial: String? = null
            try {
                val s = Build.getSerial()
                // A blank value or "unknown" is treated as no serial.
                if (s.isNotBlank() && s != "unknown") serial = s
            } catch (e: SecurityException) {
            }
            out += VolumeSnapshot(
                location = "INTERNAL",
                type = "FLASH",
                totalBytes = total,
                freeBytes = free,
                label = label,
                serialNumber = serial,
            )
        }
        // External SD card (removable volume), if mounted.
        runCatching {
            val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            for (volume in sm.storageVolumes) {
                if (!volume.isRemovable) continue
                // Volume.directory exists only from API 30, so below that no SD entries are
                // produced. An unmounted volume also has a null directory and is skipped.
                val dir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory else null
                if (dir == null) continue
                val stat = StatFs(dir.absolutePath)
                out += VolumeSnapshot(
                    location = "SDCARD",
                    type = "SD",
                    totalBytes = stat.totalBytes,
                    freeBytes = stat.availableBytes,
                    label = volume.getDescription(context) ?: "SDCARD",
                    serialNumber = volume.uuid,
                )
            }
        }
        /**
         * Internal comes first, then any SD volumes. Each block fails on its own, so the list may
         * be missing either part or be empty.
         */
        return out
    }

    /**
     * Binary GiB, truncated. For example, 1.5 GiB gives 1.
     */
    fun bytesToGb(bytes: Long): Int = (bytes / (1024L * 1024L * 1024L)).toInt()

    /**
     * Marketing capacity (GB) from the raw flash size: round up to the next power of two (at least 8),
     * matching how a phone labels storage (a 32 GB-formatted part reads ~29 GiB).
     */
    private fun marketingCapacityGb(totalBytes: Long): Int {
        val gb = totalBytes / 1_000_000_000.0
        var p = 8
        // Decimal GB doubled from 8 until reached. For example, 31_000_000_000 bytes is 31.0,
        // which gives 8 → 16 → 32. Exactly 64.0 stays 64, and 0 bytes gives 8.
        while (p < gb) p *= 2
        return p
    }

    // ── Cameras (static sensor info for camerasInfo) ──────────────────────────

    fun camerasJson(context: Context): JSONArray {
        val arr = JSONArray()
        runCatching {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            dedupedCameraIds(context).forEach { id ->
                runCatching {
                    val ch = cm.getCameraCharacteristics(id)
                    val facing = ch.get(CameraCharacteristics.LENS_FACING)
                    val location = when (facing) {
                        CameraCharacteristics.LENS_FACING_BACK -> "BACK"
                        CameraCharacteristics.LENS_FACING_FRONT -> "FRONT"
                        else -> "EXTERNAL"
                    }
                    val focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
                    val aperture = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.firstOrNull()
                    val sensorSize = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                    // Diagonal angle of view in degrees from the focal length and the physical sensor
                    // size; null when either is missing or the focal length is not positive.
                    val angle = if (focal != null && sensorSize != null && focal > 0f) {
                        val diagonal = Math.sqrt(
                            (sensorSize.width * sensorSize.width + sensorSize.height * sensorSize.height).toDouble(),
                        )
                        (2.0 * Math.atan(diagonal / (2.0 * focal)) * 180.0 / Math.PI).roundToInt()
                    } else {
                        null
                    }
                    // Lens type from the angle; front cameras and cameras without an angle stay MAIN.
                    val type = when {
                        // The ULTRAWIDE check must come before WIDE, because an angle of 100 or
                        // more also satisfies the 90 threshold.
                        location == "FRONT" || angle == null -> "MAIN"
                        angle >= 100 -> "ULTRAWIDE"
                        angle >= 90 -> "WIDE"
                        angle <= 40 -> "TELEPHOTO"
                        else -> "MAIN"
                    }
                    // Up to four JPEG output sizes with distinct pixel counts, largest first.
                    val sizes = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?.getOutputSizes(ImageFormat.JPEG)?.toList().orEmpty()
                    val resolutions = JSONArray()
                    // The pixel products are Long so large sizes cannot overflow Int. distinctBy
                    // keeps the first size of each pixel count in sorted order, so equal-area
                    // sizes with a different aspect are dropped.
                    sizes.sortedByDescending { size -> (size.width.toLong() * size.height.toLong()) }
                        .distinctBy { size -> size.width.toLong() * size.height.toLong() }
                        .take(4).forEach { size ->
                            resolutions.put(JSONObject().apply {
                                put("width", size.width)
                                put("height", size.height)
                                // Truncated to one decimal. For example, 4000×3000 = 12_000_000 →
                                // 120 → 12.0, and 1920×1080 = 2_073_600 → 20 → 2.0.
                                put("megapixels", (size.width.toLong() * size.height.toLong() / 100_000L) / 10.0)
                            })
                        }
                    arr.put(JSONObject().apply {
                        put("id", id)
                        put("location", location)
                        put("type", type)
                        put("model", Build.MODEL + " camera " + id)
                        // JSONObject.NULL when the angle could not be derived.
                        put("lensAngle", angle?.let { v -> v } ?: JSONObject.NULL)
                        // Rounded to whole units. For example, 4.38 → 4.
                        put("focalLength", focal?.let { v -> v.roundToInt() } ?: JSONObject.NULL)
                        // Rounded to one decimal. For example, 1.79 → 17.9 → 18 → 1.8.
                        put("aperture", aperture?.let { v -> (v * 10).roundToInt() / 10.0 } ?: JSONObject.NULL)
                        put("supportedResolutions", resolutions)
                    })
                }
            }
        }
        return arr
    }

    /**
     * Camera IDs with identical characteristics (facing, first focal length, first aperture and
     * largest JPEG pixel count) collapse to the first such ID. An ID whose characteristics cannot
     * be read is kept.
     */
    fun dedupedCameraIds(context: Context): List<String> = runCatching {
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val seen = linkedSetOf<String>()
        // filterTo keeps cameraIdList order, so the earliest ID in the list is the one that
        // survives deduplication.
        cm.cameraIdList.filterTo(mutableListOf()) { id ->
            runCatching {
                val ch = cm.getCameraCharacteristics(id)
                val facing = ch.get(CameraCharacteristics.LENS_FACING)
                val focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
                val aperture = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.firstOrNull()
                val maxPixels = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?.getOutputSizes(ImageFormat.JPEG)
                    ?.maxOfOrNull { size -> size.width.toLong() * size.height.toLong() } ?: 0L
                // Two cameras match only when all four fields agree. A missing focal length or
                // aperture becomes "null" in the string, so cameras missing the same fields can
                // still collapse.
                val signature = "$facing|$focal|$aperture|$maxPixels"
                // Set.add returns false for a signature already seen, so the filter drops that ID.
                // The first ID with each signature is kept.
                seen.add(signature)
            }.getOrDefault(true)
        }
    }.getOrDefault(emptyList())

    // ── Connect tech support (WiFi / BT / cellular) ───────────────────────────

    /**
     * Cellular generations: always 2G/3G/4G; 5G is added when ro.telephony.default_network lists a
     * mode in [NR_NETWORK_MODES]. An unreadable or non-NR value adds no 5G.
     */
    fun cellularSupportedTech(context: Context): JSONArray {
        val arr = JSONArray().put("2G").put("3G").put("4G")
        // 5G is appended only after the three fixed generations, so the order stays 2G/3G/4G/5G.
        if (defaultNetworkModesIncludeNr(defaultNetworkModes)) arr.put("5G")
        return arr
    }

    // Lazy + cached: the probe spawns one short-lived `getprop` process. Exec failure or an empty
    // value returns null.
    private val defaultNetworkModes: String? by lazy {
        // lazy runs once per process and caches the result, including null. Later property changes
        // are not seen.
        runCatching {
            Runtime.getRuntime()
                .exec(arrayOf("getprop", "ro.telephony.default_network"))
                .inputStream.bufferedReader().use { it.readText().trim() }
                .ifEmpty { null }
        }.getOrNull()
    }

    private val NR_NETWORK_MODES = 23..33

    /**
     * For example, "33,22" contains 33, which is in range, so it returns true. "9", null or a
     * non-numeric value returns false.
     */
    internal fun defaultNetworkModesIncludeNr(value: String?): Boolean = value?.split(',')
        ?.any { token ->
            val mode = token.trim().toIntOrNull()
            mode != null && mode in NR_NETWORK_MODES
        } == true

    /** Fixed set of reported Wi-Fi standards. */
    fun wifiSupportedTech(): JSONArray = JSONArray().put("802.11b/g/n").put("802.11ac").put("802.11ax")

    /** Fixed set of reported Bluetooth generations: BLE + BT5.0. */
    fun bluetoothSupportedTech(): JSONArray = JSONArray().put("BLE").put("BT5.0")
}
