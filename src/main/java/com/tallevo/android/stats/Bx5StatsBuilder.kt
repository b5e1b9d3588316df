/*
 * Assembles the two JSON stats documents of the BX5 reporting protocol: an instant snapshot and a
 * daily report, each wrapped as {"stats": {...}}. Both share a header made of statsType, previous
 * and current stats dates, an info block describing the hardware and identity of the box, and a
 * configuration block built from ConfManager and the local crontab. They differ only in the report
 * section. The daily report reads counters and accumulators from one Bx5DailyAggregator snapshot
 * taken at the start of buildDaily and turns sums and weights into averages, rates and states.
 * Live values come from system probes, NfcManager storage and platform APIs at call time, and
 * several of these probes are wrapped so that a failure yields JSON null, zero or an empty object
 * instead of aborting the document.
 */
package com.tallevo.android.stats

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import com.tallevo.android.motion.MotionController
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.smart.SceneDepthStore
import com.tallevo.android.smart.SmartDetect
import com.tallevo.android.util.BatteryInfoProvider
import com.tallevo.android.util.BoxMission
import com.tallevo.android.util.CameraRecoveryManager
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.DeviceHardwareInfo
import com.tallevo.android.util.ForfaitAssignmentManager
import com.tallevo.android.util.KioskModeManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.NetworkManager
import com.tallevo.android.util.OsUpdateManager
import com.tallevo.android.util.StatisticsTracker
import com.tallevo.android.util.VersionManager
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Builds the stats JSON documents for the BX5 reporting protocol:
 *  - buildInstant: the current snapshot
 *  - buildDaily:   the report over the aggregated period
 *
 * All booleans are raw JSON booleans, all timestamps ISO "yyyy-MM-dd'T'HH:mm:ss".
 */
object Bx5StatsBuilder {

    /**
     * Used as the tag of the MasterLogger warnings raised when the pending inventory or the
     * crontab tasks block cannot be built.
     */
    private const val TAG = "Bx5StatsBuilder"
    /**
     * Fixed values written verbatim to info.boxType and info.boxTech of both documents.
     */
    private const val BOX_TYPE = "ultra"
    private const val BOX_TECH = 5
    /**
     * The pattern carries no zone or offset, so every timestamp it formats is wall-clock time in
     * the box's default zone. The same pattern is used for parsing in hourlyOfDay and
     * buildCoreDaily, so stored timestamps must include seconds and no fraction to be read back.
     */
    private val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /**
     * The instant window runs from local midnight of today to now. For a call at 14:05,
     * previousStatsDate is that day's 00:00:00 and currentStatsDate is 14:05 with seconds. Only
     * the hourly points belonging to today are copied from the aggregator snapshot.
     */
    fun buildInstant(context: Context): JSONObject {
        val today = LocalDate.now()
        val stats = JSONObject().apply {
            put("statsType", "instant")
            put("previousStatsDate", today.atStartOfDay().format(ISO))
            put("currentStatsDate", now())
            put("info", buildInfo(context))
            put("configuration", buildConfiguration(context))
            put(
                "instantReport", JSONObject()
                    .put("motion", MotionController.status(context))
                    .put("scene", sceneJson(context))
                    .put("track", trackJson(context))
                    .put(
                        "hourly",
                        hourlyOfDay(
                            Bx5DailyAggregator.snapshot().optJSONArray("hourly"),
                            today
                        )
                    )
            )
        }
        // Both builders nest the document under a single "stats" key.
        return JSONObject().put("stats", stats)
    }

    /**
     * The hourly points that actually belong to `day`, whatever else the
     * snapshot happens to hold.
     */
    internal fun hourlyOfDay(hourly: JSONArray?, day: LocalDate): JSONArray {
        // Points are copied unchanged and keep their original order. Points that are not objects
        // or whose timestamp is missing or unparsable are skipped.
        val out = JSONArray()
        // A missing hourly array yields an empty array, not null.
        val source = hourly ?: return out
        for (i in 0 until source.length()) {
            val point = source.optJSONObject(i) ?: continue
            // optString returns an empty string for a missing timestamp, so the parse fails and
            // the point is dropped.
            val stamp = runCatching {
                java.time.LocalDateTime.parse(point.optString("timestamp"), ISO)
            }.getOrNull() ?: continue
            // Half-hour points carry the closing boundary: a point stamped
            // 00:00 describes 23:30 -> 00:00, i.e. yesterday.
            val windowDay = stamp.minusMinutes(30).toLocalDate()
            // Shifting back 30 minutes assigns each point to the day its window opened. For day D,
            // 00:00 of D maps to D-1 at 23:30 and is dropped, 00:30 of D maps to 00:00 of D and is
            // kept, and 00:00 of D+1 maps to D at 23:30 and is kept.
            if (windowDay == day) out.put(point)
        }
        return out
    }

    /**
     * The snapshot is read once and handed to buildDailyReport, so all of its sections see the
     * same aggregator state. buildConfiguration takes its own snapshot inside buildTasks.
     */
    fun buildDaily(context: Context): JSONObject {
        val snapshot = Bx5DailyAggregator.snapshot()
        val stats = JSONObject().apply {
            put("statsType", "daily")
            // The daily window starts at the aggregator's periodStart. When that key is absent,
            // the current time is used instead.
            put("previousStatsDate", snapshot.optString("periodStart", now()))
            put("currentStatsDate", now())
            put("info", buildInfo(context))
            put("configuration", buildConfiguration(context))
            put("dailyReport", buildDailyReport(context, snapshot))
        }
        return JSONObject().put("stats", stats)
    }

    /** Filename stamp: yyyyMMddHHmmss.stats (no device id). */
    fun statsFilename(): String =
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) + ".stats"

    // ──────────────────────────── header / configuration ────────────────────────────

    private fun now(): String =
        java.time.LocalDateTime.now().format(ISO)

    /**
     * Format a wall-clock epoch in the box's local time.
     */
    private fun isoOf(ms: Long): String =
        java.time.LocalDateTime.ofInstant(
            java.time.Instant.ofEpochMilli(ms),
            ZoneId.systemDefault()
        ).format(ISO)

    /**
     * Convert a UTC `LocalDateTime` ISO string into the box's local time.
     * Returns null for blank or unparsable input.
     */
    internal fun localIsoOfUtc(utcIso: String, zone: java.time.ZoneId = ZoneId.systemDefault()): String? {
        // Blank input is rejected before parsing so that callers can map it straight to JSON null
        // through jsonOrNull.
        if (utcIso.isBlank()) return null
        return try {
            // The default ISO parser accepts an optional fractional second, and the output drops
            // it. For example, 22:30:00 UTC becomes 00:30:00 of the following day in a zone at
            // UTC+2. Any parse failure returns null instead of throwing.
            java.time.LocalDateTime.parse(utcIso)
                .atOffset(java.time.ZoneOffset.UTC)
                .atZoneSameInstant(zone)
                .toLocalDateTime()
                .format(ISO)
        } catch (_: Exception) { null }
    }

    /** JSON-null for absent/"unavailable" sources instead of literal "unavailable". */
    private fun jsonOrNull(value: String?): Any =
        if (value.isNullOrBlank() || value == "unavailable") JSONObject.NULL else value

    /**
     * T-number as integer: strip non-digits, drop leading zeros
     * → "T0001" → 1, "" → null.
     */
    private fun tNumberAsInt(value: String?): Any {
        // A null input returns JSON null. Otherwise every non-digit character is removed: "T0001"
        // gives "0001", which parses as 1. Input with no digits gives an empty string, and
        // toIntOrNull turns it into JSON null. A digit run beyond the Int range also becomes JSON
        // null.
        val digits = value?.filter { it.isDigit() } ?: return JSONObject.NULL
        return digits.toIntOrNull() ?: JSONObject.NULL
    }

    /**
     * Shared by both documents. Any failure to load version info leaves version null, which later
     * turns into firmwareVersion "unknown" and an empty buildDate. The other probes here are
     * called directly, so an exception from them propagates to the caller.
     */
    fun buildInfo(context: Context): JSONObject {
        val version = try {
            VersionManager.getInstance().loadVersionInfo(context)
        } catch (_: Exception) {
            null
        }
        // The five parts are passed positionally in this order. Both the table lookup and boxBuild
        // use the same Parts instance.
        val shellParts = BoxVersion.Parts(
            NfcManager.getStoredHousingVersion(context),
            NfcManager.getStoredPwBeHardware(context),
            Build.MODEL,
            version?.app,
            NfcManager.getStoredPwBeFirmware(context)
        )
        // Box version from the reference table when one is available.
        val table = BoxVersion.table(context)
        // With no table, the let yields null and the field becomes JSON null. A resolved value
        // that is blank or "unavailable" also becomes JSON null.
        val boxVersion: Any = jsonOrNull(table?.let { BoxVersion.resolve(it, shellParts) })
        // Computed from the parts alone, whether or not a reference table exists.
        val boxBuild = BoxVersion.build(shellParts)

        val shell = JSONObject().apply {
            // Written as an integer, or JSON null, as tNumberAsInt describes.
            put("tNumber", tNumberAsInt(NfcManager.getStoredTNumber(context)))
            put("version", jsonOrNull(NfcManager.getStoredHousingVersion(context)))
            put("imeiBox", jsonOrNull(DeviceProvisioningManager.getDeviceId(context)))
        }

        // Read once here and reported as core.imeiCore. It is separate from shell.imeiBox, which
        // comes from the provisioning device id.
        val imei = DeviceHardwareInfo.getImei(context)

        return JSONObject().apply {
            put("boxType", BOX_TYPE)
            put("boxTech", BOX_TECH)
            put("boxVersion", boxVersion)
            put("boxBuild", boxBuild)
            put("shell", shell)
            put("core", JSONObject().apply {
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("brand", Build.BRAND)
                put("deviceName", Build.DEVICE)
                put("androidVersion", Build.VERSION.RELEASE)
                put("apiLevel", Build.VERSION.SDK_INT)
                // Falls back to the literal string "unknown", not JSON null, when version info
                // could not be loaded.
                put("firmwareVersion", version?.app ?: "unknown")
                // Dashes are removed from the date and colons from the time, and the two are
                // joined date first. Inputs shaped like yyyy-MM-dd and HH:mm:ss give a
                // yyyyMMddHHmmss string. A null version yields an empty string.
                put("buildDate", "${version?.buildDate.orEmpty().replace("-", "")}${version?.buildTime.orEmpty().replace(":", "")}")
                put("imeiCore", jsonOrNull(imei))
                put("osUpdate", osUpdateJson(context))
                // Camera, cellular, wifi and bluetooth capability lists all come from
                // Bx5SystemProbe at call time.
                put("cameras", Bx5SystemProbe.camerasJson(context))
                put("connectivity", JSONObject().apply {
                    put("cellular", JSONObject().apply {
                        put(
                            "supportedTech",
                            Bx5SystemProbe.cellularSupportedTech(context)
                        )
                    })
                    put("wifi", JSONObject().apply {
                        put("mac", jsonOrNull(DeviceHardwareInfo.getWifiMac(context)))
                        put("supportedTech", Bx5SystemProbe.wifiSupportedTech())
                    })
                    put("bluetooth", JSONObject().apply {
                        put(
                            "supportedTech",
                            Bx5SystemProbe.bluetoothSupportedTech()
                        )
                    })
                })
                // One entry per volume reported by Bx5SystemProbe. The size is converted with
                // bytesToGb, while a missing serial number becomes JSON null.
                put("storage", JSONArray().apply {
                    for (vol in Bx5SystemProbe.storageVolumes(context)) {
                        put(JSONObject().apply {
                            put("location", vol.location)
                            put("type", vol.type)
                            put("size", Bx5SystemProbe.bytesToGb(vol.totalBytes))
                            put("label", vol.label)
                            put("serialNumber", jsonOrNull(vol.serialNumber))
                        })
                    }
                })
            })
            put("pwbe", JSONObject().apply {
                put("firmwareVersion", jsonOrNull(NfcManager.getStoredPwBeFirmware(context)))
                put("hardwareVersion", jsonOrNull(NfcManager.getStoredPwBeHardware(context)))
                put("serialNumber", jsonOrNull(NfcManager.getStoredPwBeSerial(context)))
            })
            // Battery data stored by NfcManager; JSON null fields when absent.
            val battery = NfcManager.getStoredBattery(context)
            put("batt", JSONObject().apply {
                put("id", jsonOrNull(battery?.id))
                // Numeric battery fields use JSON null directly, because jsonOrNull accepts only
                // strings.
                put("nominalCapacity", battery?.nominalCapacityMah ?: JSONObject.NULL)
                put("nominalVoltage", battery?.nominalVoltage ?: JSONObject.NULL)
                put("chemistry", jsonOrNull(battery?.chemistry))
                put("receptionDate", jsonOrNull(battery?.receptionDate))
            })
        }
    }

    /**
     * Scene depth statistics for the current smart settings; JSON null on failure.
     */
    private fun sceneJson(context: Context): Any =
        runCatching { SceneDepthStore.stats(context, SmartDetect.settings(context)) }
            .getOrNull()
            ?: JSONObject.NULL

    /**
     * Tracking configuration at the time of the snapshot; JSON null on failure.
     */
    private fun trackJson(context: Context): Any =
        runCatching {
            // Settings are read once, so mode, tuning, custom and record all describe the same
            // settings object.
            val settings = SmartDetect.settings(context)
            JSONObject()
                // "off" unless the camera follows movement.
                .put("mode", if (settings.followsMovement) settings.motion else "off")
                .put("tuning", settings.tracking.toJson())
                .put("custom", settings.tracking.describe())
                .put("record", settings.tracking.record)
        }.getOrNull() ?: JSONObject.NULL

    // ──────────────────────────────── daily report ────────────────────────────────

    private fun buildDailyReport(context: Context, snapshot: JSONObject): JSONObject {
        // A missing agg object is replaced with an empty one, so each section builder falls back
        // to its zero or default values instead of failing.
        val agg = snapshot.optJSONObject("agg") ?: JSONObject()
        return JSONObject().apply {
            put("box", buildBox(context))
            put("connectivity", buildConnectivity(context, agg.optJSONObject("data")))
            put("location", buildLocation(context))
            // The vib object is passed as-is and may be null. Its handling belongs to
            // VibrationMonitor.dailyJson.
            put("vibration", VibrationMonitor.dailyJson(agg.optJSONObject("vib")))
            put("core", buildCoreDaily(context, snapshot, agg))
            put("pwbe", buildPwBeDaily(context, agg))
            put("activity", buildActivity(context, agg))
            // The aggregator's motion object is copied verbatim, or replaced by an empty object.
            put("motion", agg.optJSONObject("motion") ?: JSONObject())
            put("scene", sceneJson(context))
            put("track", trackJson(context))
            put("events", buildEvents(agg))
            put("reporting", buildReporting(context, agg))
            // Unlike buildInstant, the whole hourly array of the snapshot is reported without
            // filtering by day.
            put("hourly", snapshot.optJSONArray("hourly") ?: JSONArray())
        }
    }

    /**
     * §/events — log anomali aggregati nella finestra. Ordine: severity desc
     * (severityRank), count desc, lastSeen desc; cap 20 per WARN e 20 per
     * ERROR/CRITICAL insieme.
     */
    private fun buildEvents(agg: JSONObject): JSONObject {
        // Both levels of nesting default to empty objects, so a snapshot without events yields
        // zero counts and an empty top list.
        val eventsJson = agg.optJSONObject("events") ?: JSONObject()
        val keysObj = eventsJson.optJSONObject("keys") ?: JSONObject()
        // Keys whose value is not an object are dropped.
        val entries = keysObj.keys().asSequence().toList().mapNotNull { keysObj.optJSONObject(it) }
        // lastSeen is compared as a string. This orders correctly only while every value uses the
        // same fixed-width timestamp format.
        val sorted = entries.sortedWith(
            compareByDescending<JSONObject> { severityRank(it.optString("level")) }
                .thenByDescending { it.optLong("count", 0) }
                .thenByDescending { it.optString("lastSeen") }
        )
        // At most 20 entries per bucket are kept, so top never holds more than 40 entries.
        val perLevelCap = 20
        val perLine = mapOf("WARN" to 0, "ERROR" to 0, "CRITICAL" to 0).toMutableMap()
        val top = JSONArray()
        for (entry in sorted) {
            val level = entry.optString("level")
            // Any level other than WARN lands in the ERROR bucket, including blank or unrecognised
            // ones. Those rank 1 in the sort, alongside WARN.
            val counted = if (level == "WARN") "WARN" else "ERROR" // CRITICAL conta sotto ERROR
            // continue rather than break lets entries of the other bucket keep filling. With 25
            // WARN and 30 ERROR or CRITICAL keys, top ends with 20 of each, in sorted order.
            if ((perLine[counted] ?: 0) >= perLevelCap) continue
            perLine[counted] = (perLine[counted] ?: 0) + 1
            top.put(JSONObject().apply {
                put("level", level)
                put("count", entry.optLong("count", 0))
                put("firstSeen", entry.optString("firstSeen"))
                put("lastSeen", entry.optString("lastSeen"))
                put("component", entry.optString("component"))
                put("operation", entry.optString("operation"))
                // A blank message becomes JSON null. exception becomes null only when the key is
                // absent, so a present empty exception stays an empty string.
                val message = entry.optString("message")
                put("message",
                    if (message.isNotBlank()) message
                    else JSONObject.NULL)
                put("exception",
                    if (entry.has("exception")) entry.optString("exception")
                    else JSONObject.NULL)
            })
        }
        return JSONObject().apply {
            // These totals come straight from the aggregator and are independent of the cap, so
            // they can exceed the number of entries in top.
            put("errorCount", eventsJson.optLong("errorCount", 0))
            put("warnCount", eventsJson.optLong("warnCount", 0))
            put("top", top)
        }
    }

    /**
     * Only CRITICAL and ERROR get distinct ranks. WARN and any other string share rank 1, and the
     * sort then orders them by count and lastSeen.
     */
    internal fun severityRank(level: String): Int = when (level) {
        "CRITICAL" -> 3
        "ERROR" -> 2
        else -> 1
    }

    /**
     * Queue figures are read live from Bx5DailyUploader, not from the aggregator.
     */
    private fun buildReporting(context: Context, agg: JSONObject?): JSONObject {
        val queue = Bx5DailyUploader.queueSnapshot(context)
        return JSONObject().apply {
            put("statsQueued", queue.count)
            // statsDropped is written only when agg is non-null, and defaults to 0 when the key is
            // missing.
            agg?.let { put("statsDropped", it.optInt("statsDropped", 0)) }
            // A null oldest timestamp is written as JSON null, so the key is always present.
            put("oldestQueued", queue.oldestIso ?: JSONObject.NULL)
        }
    }

    // ── box ──
    private fun buildBox(context: Context): JSONObject {
        val battery = BatteryInfoProvider.getBatteryInfo(context)
        val volumes = Bx5SystemProbe.storageVolumes(context)
        val memory = Bx5SystemProbe.memory(context)
        // [1] Box state: worst of battery / storage / RAM pressure.
        val bad = mutableListOf<String>()
        // The battery state is always included. The storage state is added only when at least one
        // volume exists, and a low-memory flag adds WARNING.
        bad += batteryState(battery)
        // Only the first volume reported by Bx5SystemProbe contributes to the box state.
        volumes.firstOrNull()?.let { bad += storageState(it.freeBytes, it.totalBytes) }
        if (memory.lowMemory) bad += "WARNING"
        // For example, an OK battery with 10% free storage gives WARNING, while a Dead battery
        // gives ERROR whatever the storage and RAM.
        val state = when {
            "ERROR" in bad -> "ERROR"
            "WARNING" in bad -> "WARNING"
            else -> "OK"
        }
        return JSONObject().apply {
            put("state", state)
            put("mode", boxMode(context, battery.isCharging))
            // subMode is taken from the current mission, independent of the mode computed above.
            put("subMode", BoxMission.current(context).subMode)
        }
    }

    /**
     * Operating mode: TRANSPORT when that is the current mission, PRODUCTION
     * while charging, BATTERY_PROTECTION when airplane mode is off, and
     * TRANSPORT otherwise.
     */
    fun boxMode(context: Context, isCharging: Boolean): String = when {
        // The checks run in order, so a TRANSPORT mission wins even while charging. Charging in
        // any other mission gives PRODUCTION.
        BoxMission.current(context) == BoxMission.TRANSPORT -> "TRANSPORT"
        isCharging -> "PRODUCTION"
        // A box in another mission, not charging, with airplane mode on falls through to
        // TRANSPORT.
        !Bx5SystemProbe.isAirplaneModeOn(context) -> "BATTERY_PROTECTION"
        else -> "TRANSPORT"
    }

    // ── connectivity ──
    private fun buildConnectivity(context: Context, delta: JSONObject?): JSONObject {
        val cellular = NetworkManager.getCellularInfo(context)
        val wifi = NetworkManager.getWifiInfo(context)
        val activeChannel = Bx5SystemProbe.activeChannel(context)
        return JSONObject().apply {
            // commandRx is always the literal "SMS". Both statusTx and dataTx report the same
            // active channel.
            put("commandRx", "SMS")
            put("statusTx", activeChannel)
            put("dataTx", activeChannel)

            // Traffic of the period in MB; absent when no delta is available.
            if (delta != null) {
                // Bytes are divided by 1,048,576, so 5,242,880 mobile bytes report as 5.0.
                val cellMb = delta.optLong("mobileBytes", 0L).toDouble() / 1_048_576.0
                val totalMb = delta.optLong("totalBytes", 0L).toDouble() / 1_048_576.0
                // Without wifiBytes, wifi traffic is derived as total minus cellular. For example,
                // 10 MB total and 3 MB cellular give 7 MB. The coercion reports 0 instead of a
                // negative value when cellular exceeds total.
                val wifiMb = if (delta.has("wifiBytes"))
                    delta.optLong("wifiBytes", 0L).toDouble() / 1_048_576.0
                else (totalMb - cellMb).coerceAtLeast(0.0)
                put("dataUsage", JSONObject().apply {
                    put("cellular", Bx5DailyAggregator.round1(cellMb))
                    put("wifi", Bx5DailyAggregator.round1(wifiMb))
                    put("total", Bx5DailyAggregator.round1(totalMb))
                })
            }

            put("cellular", JSONObject().apply {
                // SIM state and data state feed both this block's state and the nested sim object,
                // so they are computed once.
                val simState = mapSimState(cellular.signalDescription)
                val dataState = Bx5SystemProbe.dataStateLabel(cellular.dataState)
                // Top-level state/stateCause: health from simState + dataState
                // with a structured cause.
                val onWifi = NetworkManager.activeNetworkTransport(context) == "wifi"
                // The branches are checked in order. A SIM that is not READY is an ERROR even if
                // data flows over wifi; for example, ABSENT gives ("ERROR", "sim_absent"). A READY
                // SIM without cellular data is OK only when the active transport is wifi.
                val (state, stateCause) = when {
                    simState != "READY" ->
                        "ERROR" to "sim_${simState.lowercase()}"
                    dataState == "CONNECTED" ->
                        "OK" to null
                    onWifi ->
                        "OK" to "data_via_wifi"
                    else ->
                        "WARNING" to "no_data"
                }
                put("state", state)
                // stateCause is null only in the OK-and-connected case.
                put("stateCause", stateCause ?: JSONObject.NULL)
                // Operator and radio details only when there is no traffic delta.
                if (delta == null) {
                    // Written only when the period has no traffic delta, so daily reports carrying
                    // dataUsage omit this key.
                    put("operator", jsonOrNull(cellular.operatorName))
                }
                // The value is JSON null unless the override APN string ends in "(enabled)".
                put("apn", extractApn(cellular.overrideApn))
                // The ICCID is read once, so the reported iccid and the forfait lookup use the
                // same value.
                val iccidVal = DeviceHardwareInfo.getIccid(context)
                put("sim", JSONObject().apply {
                    put("state", simState)
                    put("iccid", jsonOrNull(iccidVal))
                    put("imsi", jsonOrNull(DeviceHardwareInfo.getImsi(context)))
                    put("msisdn", jsonOrNull(DeviceHardwareInfo.getMsisdn(context)))
                    put("operator", jsonOrNull(cellular.simOperatorName))
                    put("forfait", ForfaitAssignmentManager.storedForfaitId(context, iccidVal)
                        ?: JSONObject.NULL)
                })
                // Radio details come from a single Bx5SystemProbe measure. Like operator, they are
                // written only when delta is null.
                if (delta == null) {
                    // One radio measure for signal and quality.
                    val measure = Bx5SystemProbe.radioMeasure(context)
                    put("dataState", dataState)
                    put("signal", measure.signalPercent)
                    put("quality", measure.qualityPercent ?: JSONObject.NULL)
                    put("networkType", Bx5SystemProbe.networkTypeLabel(cellular.networkType) ?: JSONObject.NULL)
                }
            })
            put("wifi", JSONObject().apply {
                put("state", "OK")
                // ssid 'unavailable' -> empty string, signal 0-100 (not RSSI dBm),
                // linkSpeed 0 when not positive
                put("ssid", if (wifi.ssid == "unavailable") "" else wifi.ssid)
                put("connected", wifi.connected)
                // Signal is forced to 0 while disconnected, whatever RSSI the probe reported.
                put("signal", if (wifi.connected) Bx5SystemProbe.wifiSignalPercent(wifi.rssiDbm) else 0)
                put("linkSpeed", if (wifi.linkSpeedMbps > 0) wifi.linkSpeedMbps else 0)
            })
        }
    }

    /** SIM description -> SIM state enum. */
    private fun mapSimState(desc: String): String {
        // The description is lower-cased, so matching is case-insensitive. Only an exact "ready"
        // maps to READY, so "SIM not ready" skips that branch and reaches NOT_READY. Order
        // matters: a description containing "pin" maps to PIN_REQUIRED before the puk and later
        // checks are tried. Anything unmatched is UNKNOWN, which buildConnectivity turns into
        // "sim_unknown".
        val d = desc.lowercase()
        return when {
            d == "ready" -> "READY"
            d.contains("no sim") -> "ABSENT"
            d.contains("pin") -> "PIN_REQUIRED"
            d.contains("puk") -> "PUK_REQUIRED"
            d.contains("network locked") -> "NETWORK_LOCKED"
            d.contains("not ready") -> "NOT_READY"
            d.contains("disabled") -> "DISABLED"
            else -> "UNKNOWN"
        }
    }

    /** "apn.example(enabled)" -> "apn.example"; anything else -> null. */
    private fun extractApn(overrideApn: String): Any {
        // Only the "(enabled)" suffix is removed. "(disabled)" or any other suffix gives null, and
        // a bare "(enabled)" leaves an empty name, which also becomes null.
        if (!overrideApn.endsWith("(enabled)")) return JSONObject.NULL
        val name = overrideApn.removeSuffix("(enabled)").trim()
        return name.ifEmpty { JSONObject.NULL }
    }

    /** Location from the cached Bx5LocationFix; otherwise the most recent
     *  last-known location across providers; otherwise null fields with
     *  source NONE. */
    private fun buildLocation(context: Context): JSONObject = JSONObject().apply {
        // A cached fix takes precedence over every other source. return@apply leaves the apply
        // block after its six keys are written, so the null shape below is not added.
        val fix = Bx5LocationFix.cached(context)
        if (fix != null) {
            put("latitude", fix.latitude)
            put("longitude", fix.longitude)
            put("altitude", fix.altitude ?: JSONObject.NULL)
            put("accuracy", fix.accuracy ?: JSONObject.NULL)
            put("timestamp", fix.timestampIso)
            put("source", fix.source)
            return@apply
        }
        // Fallback: most recent last-known fix across GPS, Network and Passive providers
        try {
            // Either fine or coarse permission is enough. Without either, no provider is queried
            // and the null shape is returned.
            val hasLocationPermission =
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (hasLocationPermission) {
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Each provider is wrapped on its own, so one provider throwing does not discard
                // the others. The newest of the remaining fixes, by time, is kept.
                val lastKnown = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                    .mapNotNull { provider -> try { lm.getLastKnownLocation(provider) } catch (_: Exception) { null } }
                    .maxByOrNull { it.time }
                if (lastKnown != null) {
                    put("latitude", lastKnown.latitude)
                    put("longitude", lastKnown.longitude)
                    put("altitude", if (lastKnown.hasAltitude()) lastKnown.altitude else JSONObject.NULL)
                    put("accuracy", if (lastKnown.hasAccuracy()) lastKnown.accuracy.toDouble() else JSONObject.NULL)
                    val lastUpdate = java.time.LocalDateTime.ofInstant(
                        java.time.Instant.ofEpochMilli(lastKnown.time), ZoneId.systemDefault()
                    ).format(ISO)
                    put("timestamp", lastUpdate)
                    // Every provider other than GPS, including the passive one, is reported as
                    // NETWORK.
                    put("source", if (lastKnown.provider == LocationManager.GPS_PROVIDER) "GPS" else "NETWORK")
                    return@apply
                }
            }
        } catch (_: Exception) {
            // No usable location; fall through to the null shape.
        }
        // No fix at all - return the nullable shape
        put("latitude", JSONObject.NULL)
        put("longitude", JSONObject.NULL)
        put("altitude", JSONObject.NULL)
        put("accuracy", JSONObject.NULL)
        put("timestamp", JSONObject.NULL)
        put("source", "NONE")
    }

    // ── core ──
    private fun buildCoreDaily(context: Context, snapshot: JSONObject, agg: JSONObject): JSONObject {
        val battery = BatteryInfoProvider.getBatteryInfo(context)
        val time = agg.optJSONObject("time") ?: JSONObject()
        val wake = agg.optJSONObject("wake") ?: JSONObject()
        // periodStart is read as local time. If it is missing or unparsable, optString yields an
        // empty string or a bad value, the parse throws, and the window falls back to 86,400,000
        // ms (24 h) before now.
        val periodStartMs = try {
            java.time.LocalDateTime.parse(snapshot.optString("periodStart"), ISO)
                .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (_: Exception) {
            System.currentTimeMillis() - 86_400_000L
        }
        // The ANR count covers only the window starting at periodStartMs, and it feeds both
        // app.state and app.anrCount.
        val anrPeriod = Bx5SystemProbe.anrCountSince(context, periodStartMs)
        // [3] App health from crashes + ANRs in period
        val crashCount = agg.optInt("crashCount", 0)
        return JSONObject().apply {
            // [1] System Health
            put("system", JSONObject().apply {
                put("uptime", Bx5SystemProbe.uptimeSeconds())
                // Reboots, cron alarms and received SMS are read from StatisticsTracker rather
                // than from the period aggregate.
                put("reboots", StatisticsTracker.getPowerOnCount())
                // A missing thermalWorst key passes 0 to the label mapping.
                put("thermalStatus", Bx5SystemProbe.thermalLabel(agg.optInt("thermalWorst", 0)))
                put("kioskActive", isKioskActive(context))
                put("deviceOwnerActive", NetworkManager.isDeviceOwner(context))
                put("timeBudget", JSONObject().apply {
                    // Millisecond totals are divided by 1000 with integer division, so 1,999 ms
                    // reports as 1 s.
                    put("awake", time.optLong("awakeMs", 0) / 1000)
                    put("asleep", time.optLong("asleepMs", 0) / 1000)
                    put("communication", time.optLong("commMs", 0) / 1000)
                    put("camera", time.optLong("cameraMs", 0) / 1000)
                })
                put("wakeEvents", JSONObject().apply {
                    put("appRestart", wake.optInt("appRestart", 0))
                    put("cronAlarm", StatisticsTracker.getCronAlarmCount())
                    put("smsReceived", StatisticsTracker.getSmsReceivedCount())
                    put("networkChange", wake.optInt("networkChange", 0))
                    put("batteryChange", wake.optInt("batteryChange", 0))
                    put("userInteraction", wake.optInt("userInteraction", 0))
                })
            })
            // [3] App Health - 5 subfields.
            put("app", JSONObject().apply {
                // A single crash or a single ANR in the window is enough to turn the app state to
                // WARNING.
                put("state", if (crashCount > 0 || anrPeriod > 0) "WARNING" else "OK")
                // heapUsed is the integer mean of the period samples, or 0 when none were taken.
                // heapMax is read live from the probe.
                put("heapUsed", average(agg, "heapSum", "heapN"))
                put("heapMax", Bx5SystemProbe.heap().maxMb)
                put("anrCount", anrPeriod)
                put("crashCount", crashCount)
            })
            // [4] Cameras - per dedup ID
            put("cameras", buildCamerasStatus(context, agg))
            // Storage per physical volume (schema array); photosWritten counts
            // the files generated during the period.
            put("storage", buildStorageStatus(context, agg.optJSONObject("act")?.optLong("filesGenerated", 0L) ?: 0L))

            // [6] Memory
            val mem = Bx5SystemProbe.memory(context)
            put("memory", JSONObject().apply {
                // Both the state and lowMemory reflect the period's aggregated flag, not the
                // current sample. totalRam falls back to the live total only when the aggregate
                // lacks totalRamMb.
                put("state", if (agg.optBoolean("lowMemory", false)) "WARNING" else "OK")
                put("totalRam", agg.optInt("totalRamMb", mem.totalMb))
                put("availRam", average(agg, "availRamSum", "memN"))
                put("lowMemory", agg.optBoolean("lowMemory", false))
            })
            // [5] Battery - period averages fall back to the current sample
            put("battery", JSONObject().apply {
                put("state", batteryState(battery))
                put("level", battery.level)
                put("health", mapHealth(battery.health))
                // Voltage and temperature are period means over battN samples. With no samples
                // they fall back to the current reading; the temperature is truncated to an Int
                // first.
                put("voltage", average(agg, "battVoltSum", "battN", fallback = battery.voltage))
                put("temperature", average(agg, "battTempSum", "battN", fallback = battery.temperature.toInt()))
            })
        }
    }

    /** Average of a period accumulator pair, or [fallback] when nothing ticked in the window. */
    private fun average(agg: JSONObject, sumKey: String, countKey: String, fallback: Int = 0): Int {
        // A count of zero or less returns the fallback. Otherwise the mean is truncated: a sum of
        // 11,900 over 3 samples gives 3966.
        val n = agg.optLong(countKey, 0)
        return if (n <= 0) fallback else (agg.optDouble(sumKey, 0.0) / n).toInt()
    }

    /**
     * core.osUpdate - OS update status; empty object when it cannot be read.
     */
    private fun osUpdateJson(context: Context): JSONObject =
        try {
            // Any exception from OsUpdateManager gives an empty object, so core.osUpdate is always
            // present.
            OsUpdateManager.statusJson(context)
        } catch (_: Exception) {
            JSONObject()
        }

    /**
     * A failure to query lock-task mode is reported as not active.
     */
    private fun isKioskActive(context: Context): Boolean =
        try {
            KioskModeManager.isInLockTaskMode(context)
        } catch (_: Exception) {
            false
        }

    /** [4] Camera status array - one entry per dedup Camera2 ID. */
    private fun buildCamerasStatus(context: Context, agg: JSONObject): JSONArray {
        // lastUsed values are looked up by camera id string. Ids absent from the map report JSON
        // null.
        val lastUsed = agg.optJSONObject("cameraLastUsed") ?: JSONObject()
        // Derive a single health state from recovery timeout count
        val failures = try {
            // The timeout count is read once and applied to every camera, and a failure to read it
            // counts as 0.
            CameraRecoveryManager.getInstance(context).getTimeoutCount()
        } catch (_: Exception) {
            0
        }
        // 0 timeouts give OK, 1 or 2 give WARNING, and 3 or more give ERROR.
        val state = when { failures == 0 -> "OK"; failures < 3 -> "WARNING"; else -> "ERROR" }

        val ids = Bx5SystemProbe.dedupedCameraIds(context)
        return JSONArray().apply {
            for (camId in ids) {
                put(JSONObject().apply {
                    put("state", state)
                    put("id", camId)
                    // A camera stays available up to 9 timeouts, so 3 to 9 timeouts give ERROR
                    // while still available.
                    put("available", failures < 10)
                    put("lastUsed", lastUsed.opt(camId) ?: JSONObject.NULL)
                })
            }
        }
    }

    /**
     * [4] storage[] - one entry per physical volume. The stored photo count
     * (KEEP + PENDING) and [photosWritten] are reported on the first volume only.
     */
    private fun buildStorageStatus(context: Context, photosWritten: Long?): JSONArray {
        // KEEP and PENDING photos are summed once. A repository failure sets -1, which makes
        // photosStored JSON null.
        val arr = JSONArray()
        val storedTotal = try {
            val repo = ImageRepository.getInstance(context)
            repo.listPhotos(ImageRepository.Companion.StorageType.KEEP).size +
                repo.listPhotos(ImageRepository.Companion.StorageType.PENDING).size
        } catch (_: Exception) {
            -1
        }
        for ((index, volume) in Bx5SystemProbe.storageVolumes(context).withIndex()) {
            arr.put(JSONObject().apply {
                put("state", storageState(volume.freeBytes, volume.totalBytes))
                put("location", volume.location)
                put("available", true)
                put("freeSpace", Bx5SystemProbe.bytesToGb(volume.freeBytes))
                // Integer division floors the free share, so 33.9% free becomes 33 and reports 67%
                // usage. A volume with zero total bytes reports 0.
                put("usagePercent", if (volume.totalBytes > 0) (100 - (volume.freeBytes * 100 / volume.totalBytes)).toInt() else 0)
                // Only the first volume carries the photo counts. The other volumes report null
                // stored photos and 0 written photos.
                put("photosStored", if (index == 0 && storedTotal >= 0) storedTotal else JSONObject.NULL)
                // photosWritten is emitted only when the argument is non-null.
                if (photosWritten != null) put("photosWritten", if (index == 0) photosWritten else 0L)
                // Both flags are constant false rather than probed.
                put("writeProtected", false)
                put("corrupted", false)
            })
        }
        return arr
    }

    /**
     * The checks run in order: Dead gives ERROR, while Overheat, Cold or a level from 1 to 14
     * gives WARNING. Health strings are compared ignoring case. Level 14 gives WARNING, while 15
     * and 0 give OK.
     */
    private fun batteryState(b: BatteryInfoProvider.BatteryInfo): String = when {
        b.health.equals("Dead", true) -> "ERROR"
        b.health.equals("Overheat", true) || b.health.equals("Cold", true) ||
            b.level in 1..14 -> "WARNING"
        else -> "OK"
    }

    /** Android health string -> upper-case enum with underscores. */
    private fun mapHealth(android: String): String =
        android.uppercase(Locale.US).replace(' ', '_')

    // ── PwBe ──
    private fun buildPwBeDaily(context: Context, agg: JSONObject): JSONObject {
        val pwbe = agg.optJSONObject("pwbe") ?: JSONObject()
        // A missing status defaults to "skipped", which pwbeState maps to OFFLINE.
        val status = pwbe.optString("lastStatus", "skipped")
        return JSONObject().apply {
            put("state", pwbeState(status))
            put("collectionStatus", status)
            // A blank cause is turned into null before jsonOrNull, so the field becomes JSON null.
            put("collectionCause",
                jsonOrNull(pwbe.optString("lastCause").takeIf { it.isNotBlank() }))
            // Without a sync in the window, fall back to the last successful
            // collection recorded by StatisticsTracker (stored in UTC).
            put("lastSync",
                pwbe.optString("lastSync").takeIf { it.isNotBlank() }
                    ?: jsonOrNull(localIsoOfUtc(StatisticsTracker.getPwBeLastOk())))

            // [5] Power Data - time-weighted averages; omitted when no weight
            // was accumulated in the window.
            val wSum = pwbe.optDouble("weightSum", 0.0)
            if (wSum > 0) {
                put("power", JSONObject().apply {
                    put("batteryVoltage", Bx5DailyAggregator.round2(pwbe.optDouble("vWeighted", 0.0) / wSum))
                    put("currents", JSONObject().apply {
                        // Each current reports min, avg and max, plus its mAh totals.
                        put("battery", dailyCurrent(pwbe.optJSONObject("bat"), DailyDischargedWriter))
                        put("external", dailyCurrent(pwbe.optJSONObject("ext"), DailySuppliedWriter))
                        put("core", dailyCurrent(pwbe.optJSONObject("core"), DailyConsumedWriter))
                    })
                })
            }

            // [4/5] State of Charge from BoxBatterySoc.
            BoxBatterySoc.last(context)?.let { soc ->
                val socAgg = pwbe.optJSONObject("soc")
                put("stateOfCharge", JSONObject().apply {
                    put("percent", Bx5DailyAggregator.round1(soc.percent))
                    // min and max are JSON null when the aggregate has no soc object or lacks that
                    // key. percent, capacity and anchors come from the live BoxBatterySoc value.
                    put("min", if (socAgg?.has("min") == true) Bx5DailyAggregator.round1(socAgg.getDouble("min")) else JSONObject.NULL)
                    put("max", if (socAgg?.has("max") == true) Bx5DailyAggregator.round1(socAgg.getDouble("max")) else JSONObject.NULL)
                    put("remainingMah", soc.remainingMah)
                    put("capacityMah", soc.capacityMah)
                    // LABEL = capacity taken from the battery label; DEFAULT otherwise.
                    put("capacitySource", if (soc.capacityFromLabel) "LABEL" else "DEFAULT")
                    // The anchor is reported by its enum constant name.
                    put("anchor", soc.anchor.name)
                    put("anchorAt", isoOf(soc.anchorAtMs))
                    put("updatedAt", isoOf(soc.updatedAtMs))
                    put("uncountedS", socAgg?.optLong("uncountedS", 0L) ?: 0L)
                })
            }

            // [7] Environment Data - period averages
            val en = pwbe.optJSONObject("env")
            // environment is emitted only when env exists with a positive sample count n. Each
            // value is its sum divided by n, so a tSum of 450 over 20 samples gives 22.5.
            val en_n = en?.optLong("n", 0) ?: 0
            if (en != null && en_n > 0) {
                put("environment", JSONObject().apply {
                    put("temperature", Bx5DailyAggregator.round1(en.optDouble("tSum", 0.0) / en_n))
                    put("humidity", Bx5DailyAggregator.round1(en.optDouble("hSum", 0.0) / en_n))
                    put("pressure", Bx5DailyAggregator.round1(en.optDouble("pSum", 0.0) / en_n))
                })
            }

            // [6] EXT Sensor: connection seen in the period plus the cached identity.
            val extSeen = pwbe.optJSONObject("extSeen")
            // romId is null when extSeen is missing, when its romId is JSON null, or when the
            // string is blank.
            val romId = extSeen?.takeIf { !it.isNull("romId") }?.optString("romId")?.takeIf { it.isNotBlank() }
            // connected reflects whether a connection was seen in the period, defaulting to false
            // without extSeen.
            val online = extSeen?.optBoolean("connected", false) ?: false
            put("ext", buildExt(
                connected = online,
                romId = romId,
                identity = PwBeCollector.cachedExtIdentity(context)
            ))
        }
    }

    /**
     * negativeMah maps to dischargedMah and positiveMah maps to chargedMah. toLong truncates
     * toward zero, so 12.9 becomes 12.
     */
    private val DailyDischargedWriter: (JSONObject, JSONObject) -> Unit = { dailyCurrent, node ->
        dailyCurrent.put("dischargedMah", node.optDouble("negativeMah", 0.0).toLong())
        dailyCurrent.put("chargedMah", node.optDouble("positiveMah", 0.0).toLong())
    }

    /**
     * Only positiveMah is reported for the external current, as suppliedMah.
     */
    private val DailySuppliedWriter: (JSONObject, JSONObject) -> Unit = { dailyCurrent, node ->
        dailyCurrent.put("suppliedMah", node.optDouble("positiveMah", 0.0).toLong())
    }

    /**
     * Only positiveMah is reported for the core current, as consumedMah.
     */
    private val DailyConsumedWriter: (JSONObject, JSONObject) -> Unit = { dailyCurrent, node ->
        dailyCurrent.put("consumedMah", node.optDouble("positiveMah", 0.0).toLong())
    }

    /** Period min/weighted-avg/max of a current node, plus a type-specific extra. */
    private fun dailyCurrent(node: JSONObject?, extra: (JSONObject, JSONObject) -> Unit): JSONObject {
        // A null node behaves like an empty one, so min, avg and max are all 0.0 and the writer
        // sees zero mAh values.
        val n = node ?: JSONObject()
        val wSum = n.optDouble("weightSum", 0.0)
        return JSONObject().apply {
            put("min", Bx5DailyAggregator.round3(n.optDouble("min", 0.0)))
            // avg is weighted over the accumulated weight. A weighted value of 45 over a weightSum
            // of 300 gives 0.150, and no weight gives 0.0.
            put("avg", Bx5DailyAggregator.round3(if (wSum > 0) n.optDouble("weighted", 0.0) / wSum else 0.0))
            put("max", Bx5DailyAggregator.round3(n.optDouble("max", 0.0)))
            extra(this, n)
        }
    }

    /** [6] EXT identity block - type is derived, the rest comes from the cached identity. */
    private fun buildExt(
        connected: Boolean,
        romId: String?,
        identity: PwBeCollector.ExtIdentity
    ) = JSONObject().apply {
        put("connected", connected)
        // While disconnected, type is null. When connected, it is the cached type if one exists,
        // "unknown" if only a romId was seen, and null otherwise.
        put("type", if (!connected) JSONObject.NULL else identity.type ?: if (romId != null) "unknown" else JSONObject.NULL)
        put("serialNumber", jsonOrNull(identity.serialNumber))
        // romId comes from the period's extSeen, while serialNumber, version and rating come from
        // the cached identity.
        put("romId", jsonOrNull(romId))
        put("version", jsonOrNull(identity.version))
        put("rating", jsonOrNull(identity.rating))
    }

    /** Collection status -> PwBe state. */
    internal fun pwbeState(status: String): String = when (status) {
        "ok" -> "OK"
        "parse_fail" -> "ERROR"
        else -> "OFFLINE"
    }

    // ── activity ──
    private fun buildActivity(context: Context, agg: JSONObject): JSONObject {
        val act = agg.optJSONObject("act") ?: JSONObject()
        val commands = act.optJSONObject("commands") ?: JSONObject()
        val byPost = act.optJSONObject("byPost") ?: JSONObject()
        val byFamily = act.optJSONObject("byFamily") ?: JSONObject()
        val errors = act.optJSONObject("errors") ?: JSONObject()
        val tasksExecuted = act.optLong("tasksExecuted", 0)
        val tasksFailed = act.optLong("tasksFailed", 0)
        val send = byPost.optJSONObject("send") ?: JSONObject()
        val uploadOk = send.optLong("uploadSuccess", 0)
        val uploadFail = send.optLong("uploadFailure", 0)

        // Pending stock: count, total size in MB and oldest photo timestamp.
        var pendingCount = 0
        var pendingMb = 0.0
        var pendingOldest: Any = JSONObject.NULL
        try {
            val pending = ImageRepository.getInstance(context)
                .listPhotos(ImageRepository.Companion.StorageType.PENDING)
            pendingCount = pending.size
            // Sizes are summed and divided twice by 1024, so 3,145,728 bytes report as 3.0 MB
            // after rounding.
            pendingMb = pending.sumOf { it.size } / 1024.0 / 1024.0
            // The oldest photo is the one with the smallest timestamp. An empty PENDING list
            // leaves oldest as JSON null.
            pending.minByOrNull { it.timestamp }?.let { oldest ->
                pendingOldest = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(oldest.timestamp),
                    ZoneId.systemDefault()
                ).format(ISO)
            }
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "pending_inventory_failed",
                mapOf("error" to (e.message ?: "unknown"))
            )
        }

        return JSONObject().apply {
            // [1] File List Summary
            val srcSummary = act.optJSONObject("bySource")
            // bySource is passed through verbatim, or replaced by an empty object when absent.
            if (srcSummary != null) put("bySource", srcSummary) else put("bySource", JSONObject())

            // [2] Executed Tasks
            put("summary", JSONObject().apply {
                put("tasksExpected", act.optLong("tasksExpected", 0))
                put("tasksExecuted", tasksExecuted)
                put("tasksFailed", tasksFailed)
                // Successful tasks are executed minus failed: 50 executed with 5 failed give 90.0.
                // No executed tasks give 0.0.
                put("successRate", ratePercent(tasksExecuted - tasksFailed, tasksExecuted))
                put("filesGenerated", act.optLong("filesGenerated", 0))
                put("filesSent", act.optLong("filesSent", 0))
                // filesPending is the current stock count, not a period counter.
                put("filesPending", pendingCount)
                put("uploadSuccessRate", ratePercent(uploadOk, uploadOk + uploadFail))
                // avgExecutionTime is an integer mean in the same unit as taskTimeMs, or 0 when no
                // task ran.
                put("avgExecutionTime",
                    if (tasksExecuted > 0) act.optLong("taskTimeMs", 0) / tasksExecuted else 0L)
                // Critical errors add period crashes to hardware errors.
                put("criticalErrors",
                    agg.optInt("crashCount", 0) + errors.optInt("hardware", 0))
            })

            // [3] Comandi
            put("commands", JSONObject().apply {
                put("userCommand", commands.optInt("user", 0))
                put("cronCommand", commands.optInt("cron", 0))
                put("smsCommand", commands.optInt("sms", 0))
            })

            // [4] Task post-command
            val keep = byPost.optJSONObject("keep") ?: JSONObject()
            val pend = byPost.optJSONObject("pending") ?: JSONObject()
            put("byPost", JSONObject().apply {
                put("keep", JSONObject().apply {
                    put("executed", keep.optLong("executed", 0))
                    put("failed", keep.optLong("failed", 0))
                    put("avgTime", avgTime(keep, "timeMs", "executed"))
                })
                put("send", JSONObject().apply {
                    put("executed", send.optLong("executed", 0))
                    put("failed", send.optLong("failed", 0))
                    put("uploadSuccess", uploadOk)
                    put("uploadFailure", uploadFail)
                    put("parkedToPending", send.optLong("parkedToPending", 0))
                    put("avgExecutionTime", avgTime(send, "timeMs", "executed"))
                    // Upload time is averaged over uploadCount rather than over executed tasks.
                    put("avgUploadTime", avgTime(send, "uploadTimeMs", "uploadCount"))
                    put("retryCount", send.optLong("retryCount", 0))
                })
                put("pending", JSONObject().apply {
                    put("executed", pend.optLong("executed", 0))
                    put("failed", pend.optLong("failed", 0))
                    put("avgTime", avgTime(pend, "timeMs", "executed"))
                    put("stored", pend.optLong("stored", 0))
                    put("drained", pend.optLong("drained", 0))
                    // current pending stock
                    put("stock", JSONObject().apply {
                        put("count", pendingCount)
                        put("sizeMb", Bx5DailyAggregator.round1(pendingMb))
                        put("oldest", pendingOldest)
                    })
                })
            })

            // [5] Task per tipo di file: image/burst/video
            put("byFamily", JSONObject().apply {
                // Only these three families are reported. Missing families show zeros, and other
                // keys in byFamily are ignored.
                for (fam in listOf("image", "burst", "video")) {
                    val f = byFamily.optJSONObject(fam) ?: JSONObject()
                    put(fam, JSONObject().apply {
                        put("executed", f.optLong("executed", 0))
                        put("failed", f.optLong("failed", 0))
                    })
                }
            })

            // [6] Error Summary
            put("errors", JSONObject().apply {
                put("hardware", errors.optInt("hardware", 0))
                put("storage", errors.optInt("storage", 0))
                put("network", errors.optInt("network", 0))
                put("permission", errors.optInt("permission", 0))
                put("unknown", errors.optInt("unknown", 0))
            })

            // [7] Status task del crontab esecuzioni registrate in periodo con esito per job.
            put("jobs", buildJobsHistory(agg))

            // [9] Cron changes registrati in periodo
            val cronChangesArr = agg.optJSONArray("cronChanges") ?: JSONArray()
            put("cronChanges", cronChangesArr)
        }
    }

    // ── configuration ──

    /**
     * §/configuration: ConfManager values at top level, fixed upload
     * constants and the crontab `tasks`.
     */
    fun buildConfiguration(context: Context): JSONObject {
        // The keys are written in order: version, timezone, then every other ConfManager key, then
        // upload and tasks. A ConfManager key named timezone therefore replaces the zone id, while
        // upload and tasks replace same-named ConfManager keys.
        val c = ConfManager.getInstance(context).toJson()
        return JSONObject().apply {
            put("version", c.optString("version"))
            // IANA timezone id of the box
            put("timezone", ZoneId.systemDefault().id)
            for (key in c.keys().asSequence().filter { it != "version" }.toList())
                put(key, c.get(key))
            // Upload pipeline constants.
            put("upload", JSONObject().apply {
                // These values are fixed here and not read from ConfManager.
                put("connectTimeout", 15L)
                put("writeTimeout", 45L)
                put("readTimeout", 90L)
                put("retryAttempts", 2)
                put("retryDelay", 2000L)
            })
            put("tasks", buildTasks(context))
        }
    }

    /**
     * `configuration.tasks`: `totalJobs`, `activeJobs`, `lastRefresh` and
     * `jobs[]` from the local crontab and its persisted alarms, each job
     * correlated with the period's aggregated status via the aggregator's
     * `taskStatusKey`.
     */
    private fun buildTasks(context: Context): JSONObject = JSONObject().apply {
        val jobs = JSONArray()
        var total = 0
        var active = 0
        try {
            // lastRefresh is the crontab file's modification time in local time, or JSON null when
            // the file does not exist.
            val crontabFile = java.io.File(context.filesDir, "crontab")
            put(
                "lastRefresh",
                if (crontabFile.exists())
                    java.time.LocalDateTime.ofInstant(
                        java.time.Instant.ofEpochMilli(crontabFile.lastModified()),
                        ZoneId.systemDefault()
                    ).format(ISO)
                else JSONObject.NULL
            )
            // A failure to load persisted alarms leaves the list empty, so every job reports a
            // null nextExecution.
            val alarms: List<CronScheduler.ScheduledAlarm> = try {
                CronScheduler.getInstance(context).loadPersistedAlarms()
            } catch (_: Exception) {
                emptyList()
            }
            // This takes a separate aggregator snapshot from the one buildDaily passed to
            // buildDailyReport.
            val aggJobs = Bx5DailyAggregator.snapshot()
                .optJSONObject("agg")?.optJSONObject("jobs") ?: JSONObject()
            // Every non-blank trimmed line counts as a job. Lines starting with # count as
            // disabled, and any other line counts as active.
            CronManager(context).getCrontab()
                .lines().map { it.trim() }.filter { it.isNotBlank() }.forEachIndexed { idx, line ->
                    total++
                    val enabled = !line.startsWith("#")
                    if (enabled) active++
                    val stripped = line.removePrefix("#").trim()
                    // The first five fields form the cron expression and the rest form the
                    // command. "#0 8 * * * capture burst front send" yields a disabled job with
                    // cron "0 8 * * *" and that capture command. A line with five or fewer fields
                    // yields an empty command.
                    val parts = stripped.split("\\s+".toRegex())
                    val cron = parts.take(5).joinToString(" ")
                    val command = parts.drop(5).joinToString(" ")
                    val (family, camera, post) = parseCaptureTokens(command)
                    // An alarm must match both the command and the cron expression. When several
                    // match, the first one wins.
                    val nextTrigger = alarms.firstOrNull {
                        it.command == command && it.cronExpression == cron
                    }?.nextTriggerMs
                    jobs.put(JSONObject().apply {
                        // Ids are numbered in line order after blank lines are removed, so
                        // inserting or removing a line renumbers the jobs below it.
                        put("id", String.format(java.util.Locale.US, "task_%03d", idx + 1))
                        put("enabled", enabled)
                        put("cron", cron)
                        put("command", command)
                        // Family / camera / post only for capture* commands; null on others.
                        put("family", family ?: JSONObject.NULL)
                        put("camera", camera ?: JSONObject.NULL)
                        put("post", post ?: JSONObject.NULL)
                        // nextExecution is emitted only for enabled jobs with a positive trigger
                        // time. Disabled jobs always report JSON null.
                        put(
                            "nextExecution",
                            if (enabled && nextTrigger != null && nextTrigger > 0)
                                java.time.LocalDateTime.ofInstant(
                                    java.time.Instant.ofEpochMilli(nextTrigger),
                                    ZoneId.systemDefault()
                                ).format(ISO)
                            else JSONObject.NULL
                        )
                        // The key is computed from the line with its # prefix removed, so a
                        // disabled job still finds the status recorded while it was enabled.
                        val correlated =
                            aggJobs.optJSONObject(Bx5DailyAggregator.taskStatusKey(stripped))
                        put(
                            "lastStatus",
                            correlated?.optString("lastStatus")?.takeIf(String::isNotBlank)
                                ?: "NEVER_RUN"
                        )
                    })
                }
        } catch (e: Exception) {
            // On failure the warning is logged, and the jobs and counts collected before the
            // exception are kept.
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG, "tasks_block_failed",
                mapOf("error" to (e.message ?: "unknown"))
            )
        }
        // The totals are written after the try block, so they are present even when crontab
        // reading failed part way.
        put("totalJobs", total)
        put("activeJobs", active)
        put("jobs", jobs)
    }

    private fun storageState(free: Long, total: Long): String {
        // A volume with no reported size is treated as an error rather than divided by zero.
        if (total <= 0) return "ERROR"
        val freePct = free * 100.0 / total
        return when {
            // Thresholds apply to the free share: 4% free gives ERROR, 10 GB free of 100 GB (10%)
            // gives WARNING, and 15% or more gives OK.
            freePct < 5.0 -> "ERROR"
            freePct < 15.0 -> "WARNING"
            else -> "OK"
        }
    }

    /** [3] cron job table: cron + command + esiti aggregati nel periodo. */
    private fun buildJobsHistory(agg: JSONObject): JSONArray {
        // A missing jobs object gives an empty array.
        val jobs = agg.optJSONObject("jobs") ?: return JSONArray()
        val arr = JSONArray()
        // Sorting uses plain string order, so "0 12 * * *" comes before "30 6 * * *".
        val entries = jobs.keys().asSequence().toList().mapNotNull { jobs.optJSONObject(it) }
            .sortedBy { it.optString("cron") }
        for (job in entries) {
            val command = job.optString("command")
            // Parsing capture<family><camera><post> tokens when present.
            val (family, camera, post) = parseCaptureTokens(command)
            arr.put(JSONObject().apply {
                put("cron", job.optString("cron"))
                put("command", command)
                put("family", family ?: JSONObject.NULL)
                put("camera", camera ?: JSONObject.NULL)
                put("post", post ?: JSONObject.NULL)
                put("activeFrom", job.optString("activeFrom"))
                // isNull is true both for an explicit null and for a missing key, so either case
                // reports JSON null.
                put("activeTo", if (job.isNull("activeTo")) JSONObject.NULL else job.optString("activeTo"))
                put("expected", job.optLong("expected", 0))
                put("dispatched", job.optLong("dispatched", 0))
                put("executed", job.optLong("executed", 0))
                put("failed", job.optLong("failed", 0))
                put("lastStatus", job.optString("lastStatus").ifBlank { "NEVER_RUN" })
                // A blank lastRun becomes JSON null, while a blank lastStatus becomes NEVER_RUN.
                put("lastRun", job.optString("lastRun").ifBlank { JSONObject.NULL })
            })
        }
        return arr
    }

    /**
     * Parse "capture<family><camera><post>" tokens from task.command; values are
     * lowercase (family: image/burst/video, camera: back/front/wide,
     * post: keep/send/pending). Returns nulls when the command is not a capture command.
     */
    internal fun parseCaptureTokens(command: String): Triple<String?, String?, String?> {
        // The prefix test ignores case and checks only the start of the command. Any command
        // beginning with "capture" is parsed, even when it is a longer word.
        if (!command.startsWith("capture", ignoreCase = true)) {
            return Triple(null, null, null)
        }
        // Tokens are matched as whole whitespace-separated words after lower-casing, so "capture
        // Front" yields front.
        val parts = command.lowercase(java.util.Locale.US).split("\\s+".toRegex())
        // When several tokens are present, burst beats video, front beats wide, and send or remote
        // beats pending. "capture video wide pending" gives (video, wide, pending), while a bare
        // "capture" gives (image, back, keep).
        val family = when {
            "burst" in parts -> "burst"
            "video" in parts -> "video"
            else -> "image" // default
        }
        val camera = when {
            "front" in parts -> "front"
            "wide" in parts -> "wide"
            else -> "back"
        }
        val post = when {
            "send" in parts || "remote" in parts -> "send"
            "pending" in parts -> "pending"
            else -> "keep" // default when no POST token
        }
        return Triple(family, camera, post)
    }

    /**
     * A zero denominator returns 0.0. Otherwise the percentage is rounded to one decimal: 7 of 9
     * gives 77.8.
     */
    private fun ratePercent(numerator: Long, denominator: Long): Double =
        if (denominator <= 0) 0.0 else Bx5DailyAggregator.round1(numerator * 100.0 / denominator)

    /**
     * This is an integer mean, so a 1,000 ms sum over 3 gives 333. A zero or missing count gives
     * 0.
     */
    private fun avgTime(node: JSONObject, sumKey: String, countKey: String): Long {
        val n = node.optLong(countKey, 0)
        return if (n > 0) node.optLong(sumKey, 0) / n else 0
    }
}
