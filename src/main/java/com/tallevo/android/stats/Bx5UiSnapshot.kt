/*
 * Builds the state behind the status screen from one read of today's Bx5DailyAggregator snapshot
 * plus live battery, storage, memory and radio readings. build takes the "agg" object and the last
 * "hourly" row, reads the battery once and hands it to both boxState and coreTile. Each tile
 * helper reduces its slice to a Tile whose colour comes from the shared thresholds in
 * batteryState, storageState and worst. tasks parses the crontab and pairs each line with a
 * persisted alarm and a job status. settingsSummary formats config values. Failed reads become
 * neutral tiles, nulls or empty lists instead of exceptions.
 */
package com.tallevo.android.stats

import android.content.Context
import android.text.format.DateFormat
import com.tallevo.android.data.PwBeStats
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.util.BatteryInfoProvider
import com.tallevo.android.util.BoxMission
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.CronTextFormatter
import com.tallevo.android.util.NetworkManager
import com.tallevo.android.util.VersionManager
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Snapshot de todo lo que pinta la UI. Junta:
 *  - el agregado de HOY (Bx5DailyAggregator) — fuente de los
 *    números de actividad/salud,
 *  - lecturas vivas de batería, almacenamiento, memoria y radio,
 *  - las tareas del crontab cruzadas con los triggers reales del
 *    CronScheduler y con el estado por tarea del agregado.
 */
object Bx5UiSnapshot {

    /**
     * NEUTRAL marks a tile with no data to judge; worst never returns it, so boxState is only ever
     * OK, WARNING or ERROR.
     */
    enum class TileState { OK, WARNING, ERROR, NEUTRAL }

    data class Tile(val state: TileState, val value: String, val detail: String)

    data class State(
        val mode: String,
        val mission: BoxMission,
        val boxState: TileState,
        val surveyTime: String?,          // "HH:mm" última encuesta, null = sin datos
        val pwbeSyncOk: Boolean?,         // true=ok, false=fallo, null=sin estado
        val power: Tile,
        val environment: Tile,
        val core: Tile,
        val network: Tile,
        val captures: Tile,
        val events: Tile,
        val identitySummary: String
    )

    /** Estado completo para la UI. */
    fun build(context: Context): State {
        /**
         * Read once so that agg and the hourly rows describe the same moment.
         */
        val snapshot = Bx5DailyAggregator.snapshot()
        val agg = snapshot.optJSONObject("agg") ?: JSONObject()

        // Última entrada horaria del mismo snapshot.
        val rows = snapshot.optJSONArray("hourly")
        /**
         * Last element of the hourly array; null when the array is missing or empty, which makes
         * the power and environment tiles neutral.
         */
        val lastRow = if (rows != null && rows.length() > 0) rows.optJSONObject(rows.length() - 1) else null

        /**
         * Read once and shared; if it fails, coreTile turns neutral and boxState judges storage
         * and memory alone.
         */
        val battery = try { BatteryInfoProvider.getBatteryInfo(context) } catch (e: Exception) { null }
        val charging = battery?.isCharging == true

        /**
         * surveyTime keeps characters 11 to 15 of a timestamp shaped like "yyyy-MM-ddTHH:mm…",
         * giving "HH:mm". pwbeSyncOk maps a blank lastStatus or a missing pwbe object to null,
         * "ok" to true and anything else to false.
         */
        return State(
            mode = Bx5StatsBuilder.boxMode(context, charging),
            mission = BoxMission.current(context),
            boxState = boxState(context, battery),
            surveyTime = lastRow?.optString("timestamp")?.takeIf { it.length >= 16 }?.substring(11, 16),
            pwbeSyncOk = agg.optJSONObject("pwbe")?.optString("lastStatus")
                ?.let { if (it.isBlank()) null else it == "ok" },
            power = powerTile(lastRow),
            environment = environmentTile(lastRow),
            core = coreTile(context, battery),
            network = networkTile(context, agg),
            captures = capturesTile(context, agg),
            events = eventsTile(agg),
            identitySummary = identitySummary(context)
        )
    }

    /** Tarjetas de potencia y ambiente a partir de una lectura PW-BE en vivo;
     *  sin datos de ambiente se muestra neutro. Solo formato. */
    fun liveTiles(stats: PwBeStats): Pair<Tile, Tile> {
        // Currents are in amperes and become signed milliamperes, e.g. bat 0.1234 gives "+123 mA";
        // missing currents show "+0 mA".
        val power = Tile(
            state = TileState.OK,
            value = String.format(Locale.US, "%.2f V", stats.batteryVoltage),
            detail = String.format(
                Locale.US, "bat %+d mA · ext %+d mA",
                ((stats.currents?.bat ?: 0f) * 1000).roundToInt(),
                ((stats.currents?.ext ?: 0f) * 1000).roundToInt()
            )
        )
        // Uses the same formats and fallback text as environmentTile, so live and snapshot tiles
        // read alike.
        val environment = stats.environment?.let {
            Tile(
                state = TileState.OK,
                value = String.format(Locale.US, "%.1f °C", it.tempAvg),
                detail = String.format(
                    Locale.US, "%.0f %% RH · %.0f hPa",
                    it.humidityAvg, it.pressureAvg
                )
            )
        } ?: Tile(TileState.NEUTRAL, "—", "no sensor reading yet")
        return power to environment
    }

    // ── Tarjetas ────────────────────────────────────────────────────────

    private fun boxState(context: Context, battery: BatteryInfoProvider.BatteryInfo?): TileState {
        // Only states that could be measured are added; an empty list resolves to OK.
        val states = mutableListOf<TileState>()
        if (battery != null) states += batteryState(battery)
        // A failing storage or memory probe is ignored and the battery verdict still stands.
        try {
            // Only the first reported volume is judged.
            val v = Bx5SystemProbe.storageVolumes(context).firstOrNull()
            if (v != null) states += storageState(v.freeBytes, v.totalBytes)
            if (Bx5SystemProbe.memory(context).lowMemory) states += TileState.WARNING
        } catch (e: Exception) {}
        return worst(states)
    }

    private fun powerTile(lastRow: JSONObject?): Tile {
        // A missing pwbe or power object yields the neutral placeholder.
        val power = lastRow?.optJSONObject("pwbe")?.optJSONObject("power")
            ?: return Tile(TileState.NEUTRAL, "—", "no PW-BE reading yet")
        val currents = power.optJSONObject("currents")
        // The snapshot JSON uses the keys "battery" and "external", each defaulting to 0.
        val bat = (currents?.optDouble("battery", 0.0) ?: 0.0)
        return Tile(
            TileState.OK,
            String.format(Locale.US, "%.2f V", power.optDouble("batteryVoltage", 0.0)),
            String.format(
                Locale.US, "bat %+d mA · ext %+d mA",
                (bat * 1000).roundToInt(),
                ((currents?.optDouble("external", 0.0) ?: 0.0) * 1000).roundToInt()
            )
        )
    }

    private fun environmentTile(lastRow: JSONObject?): Tile {
        // A missing environment object gives the same neutral tile as liveTiles.
        val env = lastRow?.optJSONObject("pwbe")?.optJSONObject("environment")
            ?: return Tile(TileState.NEUTRAL, "—", "no sensor reading yet")
        return Tile(
            TileState.OK,
            String.format(Locale.US, "%.1f °C", env.optDouble("temperature", 0.0)),
            String.format(
                Locale.US, "%.0f %% RH · %.0f hPa",
                env.optDouble("humidity", 0.0), env.optDouble("pressure", 0.0)
            )
        )
    }

    private fun coreTile(context: Context, battery: BatteryInfoProvider.BatteryInfo?): Tile {
        // Without battery data the whole tile is neutral, even if storage could be read.
        battery ?: return Tile(TileState.NEUTRAL, "—", "battery info unavailable")
        var storageDetail = ""
        var storageState = TileState.OK
        try {
            val v = Bx5SystemProbe.storageVolumes(context).firstOrNull()
            // The totalBytes guard avoids dividing by zero; the storage state then stays OK and
            // the detail stays empty.
            if (v != null && v.totalBytes > 0) {
                // Integer percentage, truncated: 3 GB free of 32 GB gives 9.
                val freePct = (v.freeBytes * 100 / v.totalBytes).toInt()
                storageDetail = " · storage $freePct % free"
                try {
                    storageState = storageState(v.freeBytes, v.totalBytes)
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }
        // Combines the battery and storage verdicts into one state, e.g. a healthy battery plus 12
        // % free storage gives WARNING.
        val cargaEstado = if (battery.isCharging) "charging" else "on battery"
        return Tile(
            worst(listOf(batteryState(battery), storageState)),
            "${battery.level} %",
            "$cargaEstado · ${battery.temperature.roundToInt()} °C$storageDetail"
        )
    }

    private fun networkTile(context: Context, agg: JSONObject): Tile {
        val dataBytes = agg.optJSONObject("data")?.optLong("totalBytes", 0L) ?: 0L
        // Bytes become MiB with one decimal: 5,242,880 bytes gives "5.0 MB today".
        val mbToday = String.format(Locale.US, "%.1f MB today", dataBytes / 1024.0 / 1024.0)
        return try {
            val wifi = NetworkManager.getWifiInfo(context)
            if (wifi.connected) {
                // A blank SSID or the literal "unavailable" is shown as "WiFi".
                val ssid = wifi.ssid.takeIf { it.isNotBlank() && it != "unavailable" } ?: "WiFi"
                Tile(TileState.OK, "WiFi · ${Bx5SystemProbe.wifiSignalPercent(wifi.rssiDbm)} %", "$ssid · $mbToday")
            } else {
                // Without WiFi the tile describes the cellular link and turns WARNING only when
                // data is not connected.
                val cellular = NetworkManager.getCellularInfo(context)
                val tech = Bx5SystemProbe.networkTypeLabel(cellular.networkType) ?: "cellular"
                val signal = Bx5SystemProbe.radioMeasure(context).signalPercent
                val operator = cellular.operatorName.takeIf { it.isNotBlank() && it != "unavailable" } ?: "no operator"
                val state = if (Bx5SystemProbe.isDataConnected(context)) TileState.OK else TileState.WARNING
                Tile(state, "$tech · $signal %", "$operator · $mbToday")
            }
        } catch (e: Exception) {
            // Any exception still shows today's data volume in a neutral tile.
            Tile(TileState.NEUTRAL, "—", mbToday)
        }
    }

    private fun capturesTile(context: Context, agg: JSONObject): Tile {
        val act = agg.optJSONObject("act") ?: JSONObject()
        val expected = act.optLong("tasksExpected", 0)
        val executed = act.optLong("tasksExecuted", 0)
        val failed = act.optLong("tasksFailed", 0)
        val sent = act.optLong("filesSent", 0)
        // -1 marks a failed read so the pending text is left out, while a real 0 is still shown.
        val pending = try {
            ImageRepository.getInstance(context).listPhotos(ImageRepository.Companion.StorageType.PENDING).size
        } catch (e: Exception) {
            -1
        }
        val pendingText = if (pending >= 0) " · $pending pending" else ""
        val lastCapture = lastCaptureTime(context)
        val lastText = if (lastCapture != null) " · last $lastCapture" else ""
        // Failures are checked first; with 5 expected, 4 executed and none failed the tile is
        // WARNING with value "4 / 5". More executed than expected stays OK.
        val state = when {
            failed > 0 -> TileState.WARNING
            expected > executed -> TileState.WARNING
            else -> TileState.OK
        }
        return Tile(state, "$executed / $expected", "$sent sent$pendingText$lastText")
    }

    /** Hora "HH:mm" de la captura más reciente (SMS, cron o usuario);
     *  null si no hay ninguna o falla la lectura. */
    private fun lastCaptureTime(context: Context): String? = try {
        val prefs = context.getSharedPreferences("CaptureCommand", Context.MODE_PRIVATE)
        // Newest of the three capture timestamps; 0 means that source has never captured.
        val latest = listOf(
            prefs.getLong("last_capture_sms_timestamp", 0L),
            prefs.getLong("last_capture_cron_timestamp", 0L),
            prefs.getLong("last_capture_user_timestamp", 0L)
        ).max()
        // All three at zero yields null. Otherwise the time is formatted in the device's default
        // time zone.
        if (latest > 0L) DateFormat.format("HH:mm", latest).toString() else null
    } catch (e: Exception) { null }

    private fun eventsTile(agg: JSONObject): Tile {
        val events = agg.optJSONObject("events") ?: JSONObject()
        val errors = events.optLong("errorCount", 0)
        val warnings = events.optLong("warnCount", 0)
        val commands = agg.optJSONObject("act")?.optJSONObject("commands")
        // Sum of the user, cron and SMS counters; each missing counter adds 0.
        val commandTotal = (commands?.optInt("user", 0) ?: 0) +
                (commands?.optInt("cron", 0) ?: 0) + (commands?.optInt("sms", 0) ?: 0)
        val smsCommands = commands?.optInt("sms", 0) ?: 0
        // Errors outrank warnings; the value always shows the error count, even when it is 0.
        val state = when {
            errors > 0 -> TileState.ERROR
            warnings > 0 -> TileState.WARNING
            else -> TileState.OK
        }
        return Tile(state, "$errors ERR", "$warnings warn · $commandTotal cmds ($smsCommands SMS)")
    }

    private fun identitySummary(context: Context): String {
        // Each missing identity part falls back to a placeholder, so the summary is always three
        // fields.
        val tnumber = NfcManager.getStoredTNumber(context) ?: "T-?"
        val app = try { VersionManager.getInstance().loadVersionInfo(context)?.app } catch (e: Exception) { null }
        val pwbe = NfcManager.getStoredPwBeFirmware(context)?.takeIf { it.isNotBlank() }
        return "$tnumber · ${app ?: "?"} · PW-BE ${pwbe ?: "?"}"
    }

    // ── Umbrales de estado ──

    private fun batteryState(b: BatteryInfoProvider.BatteryInfo): TileState = when {
        // Health is checked before level and compared case-insensitively.
        b.health.equals("Dead", true) -> TileState.ERROR
        b.health.equals("Overheat", true) || b.health.equals("Cold", true) -> TileState.WARNING
        // Level 14 is WARNING, 15 is OK, and 0 is also OK because the range starts at 1.
        b.level in 1..14 -> TileState.WARNING
        else -> TileState.OK
    }

    private fun storageState(free: Long, total: Long): TileState {
        // coreTile checks total before calling, but boxState passes the volume straight through,
        // so a zero-size volume turns the box ERROR.
        if (total <= 0) return TileState.ERROR
        // 1 GB free of 32 GB is 3.1 %, giving ERROR; 4 GB of 32 GB is 12.5 %, giving WARNING.
        val pct = free * 100.0 / total
        return when {
            pct < 5 -> TileState.ERROR
            pct < 15 -> TileState.WARNING
            else -> TileState.OK
        }
    }

    /**
     * ERROR wins over WARNING; OK and NEUTRAL both collapse to OK.
     */
    private fun worst(states: List<TileState>): TileState = when {
        TileState.ERROR in states -> TileState.ERROR
        TileState.WARNING in states -> TileState.WARNING
        else -> TileState.OK
    }

    // ── Tareas del cron ─────────────────────────────────────────────────

    data class UiTask(
        val enabled: Boolean,
        val schedule: String,          // texto legible de la expresión cron
        val description: String,       // "Hourly technical survey"
        val nextExecutionMs: Long?,    // crontab ∩ trigger real programado; null = no programado
        val lastStatus: String,        // estado de la tarea en el agregado; "NEVER_RUN" si sin datos
        val system: Boolean            // log stat / send daily / send log
    )

    fun tasks(context: Context): List<UiTask> {
        /**
         * If the persisted alarms cannot be loaded, every task still appears, but with no next
         * execution.
         */
        val scheduled = try {
            CronScheduler.getInstance(context).loadPersistedAlarms()
        } catch (e: Exception) {
            emptyList()
        }
        /**
         * Per-task status objects, keyed through Bx5DailyAggregator.taskStatusKey.
         */
        val agg = Bx5DailyAggregator.snapshot().optJSONObject("agg")?.optJSONObject("jobs") ?: JSONObject()

        return try {
            CronManager(context).getCrontab().lines()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .mapNotNull { line ->
                    val enabled = !line.startsWith("#")
                    val bare = line.removePrefix("#").trim()
                    // "0 * * * * log stat" gives expr "0 * * * *" and command "log stat"; lines
                    // with fewer than six fields are dropped.
                    val fields = bare.split(Regex("""\s+"""))
                    if (fields.size < 6) return@mapNotNull null
                    val expr = fields.take(5).joinToString(" ")
                    val command = fields.drop(5).joinToString(" ")

                    // An alarm matches only when both command and expression are identical. Its
                    // trigger is kept only for enabled lines and positive times.
                    val next = scheduled.firstOrNull {
                        it.command == command && it.cronExpression == expr
                    }?.nextTriggerMs?.takeIf { enabled && it > 0L }
                    // The key comes from the line without "#", so enabling or disabling a task
                    // keeps its status history.
                    val status = agg.optJSONObject(Bx5DailyAggregator.taskStatusKey(bare))
                        ?.optString("lastStatus").orEmpty().ifBlank { "NEVER_RUN" }

                    UiTask(
                        enabled = enabled,
                        schedule = CronTextFormatter.describe(expr),
                        description = describeCommand(command),
                        nextExecutionMs = next,
                        lastStatus = status,
                        system = isSystemCommand(command)
                    )
                }
        } catch (e: Exception) {
            // Any failure while reading or parsing the crontab leaves the list empty.
            emptyList()
        }
    }

    private fun isSystemCommand(command: String): Boolean {
        val c = command.lowercase(Locale.US).trim()
        // Prefix match after lowercasing, so "Log Stat" also counts as a system command.
        return c.startsWith("log stat") || c.startsWith("send daily") || c.startsWith("send log")
    }

    /** "capture video back send" → "Video · back camera → send to server" */
    private fun describeCommand(command: String): String {
        val c = command.lowercase(Locale.US).trim()
        return when {
            // Checked in order, so system prefixes win before the capture parsing below.
            c.startsWith("log stat") -> "Hourly technical survey"
            c.startsWith("send daily") || c.startsWith("send log") -> "Nightly report upload (stats + logs)"
            c.startsWith("capture") -> {
                // Values outside each known set fall back to Photo, back camera and keep local.
                val (type, cam, action) = Bx5StatsBuilder.parseCaptureTokens(command)
                val tipo = when (type) {
                    "video" -> "Video"; "burst" -> "Burst"; else -> "Photo"
                }
                val camara = when (cam) {
                    "front" -> "front camera"; "wide" -> "wide camera"; else -> "back camera"
                }
                val destino = when (action) {
                    "send" -> "send to server"; "pending" -> "pending queue"; else -> "keep local"
                }
                "$tipo · $camara → $destino"
            }
            else -> command
        }
    }

    // ── Configuración activa ────────────────────────────────────────────

    data class SettingsSummary(
        val image: String,      // "XL · rotation 180° · JPEG 90 %" (+ remote si difiere)
        val server: String,     // host del api_host ("not set" si vacío)
        val logging: String,    // "production profile · auto-upload on"
        val sound: String       // "beep 20 %"
    )

    fun settingsSummary(context: Context): SettingsSummary {
        val local = ConfigHelper.getString(context, "local_image_resolution", "XL")
        val remote = ConfigHelper.getString(context, "remote_image_resolution", "XL")
        /**
         * The two resolutions are merged into one value when equal, e.g. "XL", otherwise both are
         * shown.
         */
        val resolution = if (local == remote) local else "local $local · remote $remote"
        val rotation = ConfigHelper.getInt(context, "image_rotation", 180)
        val jpeg = ConfigHelper.getInt(context, "jpeg_quality", 90)

        val host = ConfigHelper.getString(context, "api_host", "").orEmpty()
            .removePrefix("https://").removePrefix("http://").trimEnd('/')
            .ifBlank { "not set" }

        val profile = ConfigHelper.getString(context, "log_profile", "production")
        /**
         * Any value other than "enabled" shows auto-upload as off.
         */
        val autoUpload = ConfigHelper.getString(context, "auto_log_upload", "enabled") == "enabled"

        val beep = ConfigHelper.getInt(context, "beep_volume", 20)

        return SettingsSummary(
            image = "$resolution · rotation $rotation° · JPEG $jpeg %",
            server = host,
            logging = "$profile profile · auto-upload ${if (autoUpload) "on" else "off"}",
            sound = "beep $beep %"
        )
    }
}
