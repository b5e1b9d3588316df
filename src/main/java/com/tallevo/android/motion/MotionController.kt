/*
 * Runs camera motion detection as a state machine (DISARMED, SUSPENDED, COOLDOWN, ARMED,
 * TRIGGERED) that evaluate recomputes under the object lock whenever refresh is called by
 * broadcasts, commands or the single exact alarm. In periodic mode each alarm tick dispatches one
 * MotionTestCommand whose completion feeds completed, while in instant mode InstantMotionService
 * streams and hands each decision to instantObservation. Both paths count confirmations through
 * MotionTriggerPolicy, persist counters in the motion_control preferences and, on a trigger,
 * record it and either start a capture or return the trigger. A generation counter, bumped by
 * invalidate, lets late samples and captures be recognised as belonging to an older configuration
 * or arming. Nothing is evaluated until initialize has run once.
 */
package com.tallevo.android.motion

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.service.CaptureForegroundService
import com.tallevo.android.smart.SceneDepthStore
import com.tallevo.android.smart.SmartDetect
import com.tallevo.android.stats.BoxClimate
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.stats.Bx5StatsBuilder
import com.tallevo.android.stats.Bx5SystemProbe
import com.tallevo.android.util.BatteryInfoProvider
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.MasterLogger

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the motion detection state machine: arming, gating, periodic sampling,
 * instant streaming, trigger accounting and the one-shot alarm that drives it.
 */
object MotionController {

    /**
     * The alarm PendingIntent carries this action together with a fixed request code, so every
     * schedule and cancel refers to one and the same alarm.
     */
    private const val ACTION = "com.tallevo.android.MOTION_TICK"
    private const val QUOTA_STAT_ATTEMPTS = 3
    private const val QUOTA_STAT_RETRY_MS = 300000L

    /**
     * One private preferences file holds the persisted state: the arming order and its time, the
     * daily counters and their day, camera failures, suspension end, last trigger and result, and
     * the zones reset notice.
     */
    internal fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("motion_control", Context.MODE_PRIVATE)

    /**
     * Guards the one-time receiver and listener registration; refresh does nothing while this is
     * false.
     */
    private var initialized = false

    /** Suspension reasons that are logged at INFO rather than WARN. */
    private val expectedSuspensions = setOf(
        "lowLight",
        "cameraOrMaintenanceBusy", "dailyQuota",
        "thermal", "phoneBattery",
        "transport", "battery_protection"
    )

    /** Consecutive positive verdicts awaiting confirmation. */
    private var positives = 0

    /** The last sample or observation details. */
    private var last: JSONObject? = null

    /** Current state and why it holds. */
    private var state = "DISARMED"
    /**
     * Reason strings double as log values; report compares them against expectedSuspensions to
     * pick the log level.
     */
    private var reason = "disarmed"

    /** Time spent per state and analysis count, for the hourly summary. */
    private val activity = MotionActivity { SystemClock.elapsedRealtime() }

    /** Owners that currently exclude motion detection from the camera. */
    private val blockers = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    /** Set while a periodic sample is running. */
    private var sampling = false

    /** The periodic sample in flight, cancelled on invalidation. */
    private var currentRequest: MotionTestCommand? = null

    /** Cached instant gate verdict and when it was computed (elapsed realtime). */
    private var instantGateAt = 0L
    /**
     * Null means the cached gate passed; an instantGateAt of 0 forces instantMayRun to recompute,
     * which invalidate uses to drop the cache.
     */
    private var instantGateReason: String? = null

    /** The parameters the controller last evaluated under. */
    internal var lastParams: MotionParams? = null

    /**
     * Bumped on every configuration change, arming toggle and disabling. A
     * sample completing under an older generation is not counted.
     */
    private var generation = 0L

    /** Next alarm instant (epoch millis), 0 when none is set. */
    private var nextAt = 0L

    /** Until when camera failures hold sampling back. */
    private var suspendedUntil = 0L
    /**
     * Persisted as cameraFailures and fed, together with suspendedUntil, into
     * MotionFailurePolicy.observe on every failed sample or stream stop.
     */
    private var failures = 0

    /** When the scene EV of [last] was measured (epoch millis). */
    private var sceneEvAt = 0L

    /** The stream's own latest scene EV100, cleared when a periodic sample completes. */
    @Volatile private var streamSceneEv: Double? = null

    /** Background scope for work launched off the synchronized paths. */
    private val mirror = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    /**
     * NaN readings are ignored so a failed metering does not erase the last known value; the field
     * is volatile because this method takes no lock.
     */
    fun noteSceneEv(ev100: Double) {
        if (!ev100.isNaN()) streamSceneEv = ev100
    }

    /** The stream's scene EV if known, else the one from the last details. */
    fun lastSceneEv(): Double? = streamSceneEv ?: last?.let { sceneEvOf(it) }

    /**
     * Null until an evaluation has read a valid configuration, and again after
     * configurationChanged clears it.
     */
    fun lastNightSet(): Boolean? = lastParams?.nightSet

    /** The scene EV100 of a details object, falling back to the metered exposure. */
    private fun sceneEvOf(details: JSONObject): Double? {
        // optDouble yields NaN for a missing key, so NaN is turned into null and the measured
        // scene value wins over the metered exposure.
        val live = details.optDouble("sceneEv100").takeUnless { it.isNaN() }
        if (live != null) return live
        // With neither sceneEv100 nor exposure.ev100 present the result is null, which the gate
        // treats as an unknown light level.
        val exp = details.optJSONObject("exposure") ?: return null
        return exp.optDouble("ev100").takeUnless { it.isNaN() }
    }

    /**
     * The EV the light floor compares: with an exposure program present, null
     * when the program still sees the scene and -100 (always below the floor)
     * when it does not.
     */
    private fun floorEvOf(details: JSONObject): Double? {
        // Without an exposureProgram this is plain sceneEvOf; a missing shortfall defaults to 1.0
        // and a missing stackMax to 1 before asking ExposureProgram.sees.
        val program = details.optJSONObject("exposureProgram") ?: return sceneEvOf(details)
        return if (ExposureProgram.sees(program.optDouble("shortfall", 1.0), program.optInt("stackMax", 1)))
            null else -100.0
    }

    /** Restores counters, registers for power/time/thermal changes and evaluates once. */
    @Synchronized
    fun initialize(context: Context) {
        // Idempotent; because the method is synchronized, concurrent callers still register the
        // receiver and thermal listener only once.
        if (initialized) return
        initialized = true
        // Failure count and suspension are restored before the first refresh, so a suspension for
        // camera failures survives a process restart.
        InstantPhotoStore.resume(context)
        failures = prefs(context).getInt("cameraFailures", 0)
        suspendedUntil = prefs(context).getLong("suspendedUntil", 0)
        // The receiver is registered on the application context so it lives as long as the process
        // rather than the caller.
        val app = context.applicationContext
        // Charging changes, battery updates, clock and time zone changes all re-run evaluation,
        // because the gate, quota day, cooldown and schedule edges depend on them.
        app.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refresh(app)
                }
            }, IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
                addAction(Intent.ACTION_BATTERY_CHANGED)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            })
        (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .addThermalStatusListener { refresh(app) }
        // First evaluation, which sets the initial state and alarm.
        refresh(app)
    }

    /** Records the arming order and re-evaluates. */
    @Synchronized
    fun arm(c: Context, enabled: Boolean) {
        // Ensures receivers exist and refresh is not a no-op before the order is applied.
        initialize(c)
        // orderAt lets restoreSchedule decide between this manual order and crontab edges: a
        // scheduled edge only wins when it is newer than the last order.
        prefs(c).edit()
            .putBoolean("armed", enabled)
            .putLong("orderAt", System.currentTimeMillis())
            .apply()
        // Bumping the generation makes a sample or capture started under the previous arming fail
        // sampleCounts or permitsCapture.
        invalidate()
        refresh(c)
    }

    /** Drops everything learned or in flight under the current generation. */
    private fun invalidate() {
        // Any work that captured the old value is now treated as stale by sampleCounts and
        // permitsCapture.
        generation++
        positives = 0
        // Zero forces instantMayRun to recompute the gate on its next call.
        instantGateAt = 0L
        InstantMotionService.stop()
        currentRequest?.cancel()
        // The motion reference is dropped so the next analysis does not compare against a scene
        // taken under the old settings.
        MotionRuntime.reference.invalidate()
    }

    @Synchronized
    fun configurationChanged(c: Context) {
        // A pending zonesInvalid flag refers to the previous zones, so it is cleared with any
        // configuration change.
        val editor = prefs(c).edit().remove("zonesInvalid")
        // A reset notice is only kept while no zones are configured.
        if (runCatching { MotionConfig.read(c).zones.isNotBlank() }.getOrDefault(false)) {
            editor.remove("zonesResetAt").remove("zonesResetCause")
        }
        editor.apply()
        // Depth data that no longer fits the smart detection settings is dropped; a failure here
        // is only logged and does not stop the reconfiguration.
        runCatching { SceneDepthStore.dropIfStale(c, SmartDetect.settings(c).depth) }
            .onFailure { MotionLog.failure("smartDepthDropFailed", it) }
        // When already running, last and lastParams are cleared so evaluate sees new parameters
        // (and invalidates again) and no scene EV from the old setup feeds the light floor.
        if (!initialized) initialize(c) else { invalidate(); last = null; lastParams = null; refresh(c) }
    }

    /** Re-evaluates the state and reports a transition, if any. */
    @Synchronized
    fun refresh(c: Context) {
        // Broadcasts or callers arriving before initialize change nothing.
        if (!initialized) return
        // report runs even when evaluate throws, so a state changed before the exception is still
        // logged.
        try { evaluate(c) } finally { report(c) }
    }

    /**
     * Checks run in a fixed order and the first that applies decides state, reason and alarm:
     * configuration, schedule edge, enablement, zone geometry, standing gate, camera blockers,
     * work in progress, quota, cooldown, failure suspension, light gate, then ARMED.
     */
    private fun evaluate(c: Context) {
        // An unreadable configuration suspends with no alarm; only a later broadcast or call
        // re-evaluates.
        val params = runCatching { MotionConfig.now(c) }.getOrElse {
            InstantMotionService.stop(); cancelAlarm(c); state = "SUSPENDED"; reason = "invalidConfiguration"; return
        }
        // Any difference from the last evaluated parameters discards confirmations and in-flight
        // work before continuing.
        if (params != lastParams) { invalidate(); lastParams = params }
        // A crontab edge can flip the armed preference, so it is applied before enabled is
        // checked.
        restoreSchedule(c)
        if (!enabled(c, params)) {
            // Invalidation happens only on the transition into DISARMED, so repeated evaluations
            // while disarmed do not keep bumping the generation.
            if (state != "DISARMED") invalidate()
            state = "DISARMED"; reason = "disabledOrDisarmed"; cancelAlarm(c); return
        }
        // A null definition means there is no zone geometry to validate; only a stale zonesInvalid
        // flag is then cleared.
        val definition = MotionRegions.parse(params.zones)
        if (definition != null) {
            // A zonesInvalid flag set by a failed sample or stream stop takes precedence with
            // cause streamGeometry; otherwise mismatch returns a cause or null.
            val stale = if (prefs(c).getBoolean("zonesInvalid", false)) "streamGeometry"
                else MotionZoneReset.mismatch(definition, params, ConfigHelper.getImageRotation(c)) { camera, rotation ->
                    MotionZoneReset.streamGeometry(c, camera, rotation)
                }
            if (stale != null) {
                // State and alarm are left untouched here; the zones are cleared and a later
                // evaluation proceeds with them gone.
                resetZones(c, params, stale)
                return
            }
        } else if (prefs(c).getBoolean("zonesInvalid", false)) {
            prefs(c).edit().remove("zonesInvalid").apply()
        }
        // First gate pass without scene EV, covering conditions that do not depend on light.
        val standing = gate(c, params, null)
        val busy = standing.reason
        if (busy != null) {
            InstantMotionService.stop()
            // A periodic sample still running would otherwise be counted, so its generation is
            // retired.
            if (sampling) invalidate()
            state = "SUSPENDED"; reason = busy; positives = 0; MotionRuntime.reference.invalidate()
            // A null probe means no retry alarm; otherwise an alarm already in the future is kept,
            // else one is set probe milliseconds from now, so an alarm 10 s away wins over a 60 s
            // probe.
            val probe = standing.probeMs
            if (probe == null) cancelAlarm(c)
            else schedule(c, if (nextAt > System.currentTimeMillis()) nextAt else System.currentTimeMillis() + probe)
            return
        }
        // Blockers come from resourceBusy; no alarm is set because resourceReleased schedules one
        // when the last owner leaves.
        if (blockers.isNotEmpty()) { state = "SUSPENDED"; reason = "cameraOrMaintenanceBusy"; cancelAlarm(c); return }
        // While a sample or the stream is active the current state stands, which also prevents a
        // second dispatch.
        if (sampling || InstantMotionService.isCapturing() || InstantMotionService.isWatching()) return
        val now = System.currentTimeMillis()
        // Takes the later of memory and preferences, so a suspension written there is not lost.
        suspendedUntil = maxOf(suspendedUntil, prefs(c).getLong("suspendedUntil", 0))
        // Daily counters must be rolled over before the quota is judged.
        resetDay(c)
        // With even spread the allowance grows each hour, so the retry is the next full hour;
        // otherwise it is the next local midnight.
        if (quotaSpent(c, params)) {
            InstantMotionService.stop()
            state = "SUSPENDED"; reason = "dailyQuota"; schedule(c, if (params.quotaSpread == "even") nextHour() else midnight()); return
        }
        // cooldownEnd uses the cooldown recorded with the last trigger, not necessarily the
        // current setting.
        val cooldownEndsAt = cooldownEnd(c, params)
        if (now < cooldownEndsAt) {
            InstantMotionService.stop()
            state = "COOLDOWN"; reason = "cooldown"; schedule(c, cooldownEndsAt); return
        }
        // Failure suspension is set by MotionFailurePolicy after failed samples or stream stops.
        if (now < suspendedUntil) {
            InstantMotionService.stop()
            state = "SUSPENDED"; reason = "cameraFailures"; schedule(c, suspendedUntil); return
        }
        // Second gate pass, this time with the scene EV of the last details.
        val regime = gate(c, params, MotionPolicy.sceneEv(last?.let { floorEvOf(it) }, sceneEvAt, now))
        val refusal = regime.reason
        if (refusal != null) {
            InstantMotionService.stop()
            state = "SUSPENDED"; reason = refusal; positives = 0; MotionRuntime.reference.invalidate()
            val probe = regime.probeMs
            if (probe != null) {
                // The light floor is probed relative to when the scene was measured.
                val floorWait = refusal == "lowLight"
                // For example, a scene measured at 12:00:00 with a 300000 ms probe is retried at
                // 12:05:00 even if the evaluation happens at 12:03.
                val at = if (floorWait) sceneEvAt + probe else now + probe
                // The earlier of an existing future alarm and the probe time is used.
                schedule(c, if (nextAt > now) minOf(nextAt, at) else at)
            } else cancelAlarm(c)
            return
        }
        state = "ARMED"; reason = "ready"
        if (params.mode == "instant") {
            // Keeps a tick at most 30 s away while streaming.
            val boundary = now + 30_000L
            // The alarm is reset when it is not strictly in the future or lies beyond the 30 s
            // boundary; a nearer future alarm is kept.
            if (now + 1L > nextAt || nextAt > boundary) schedule(c, boundary)
            try {
                InstantMotionService.start(c)
                // The reason distinguishes a stream already delivering frames from one still
                // starting.
                reason = if (InstantMotionService.ready) "streaming" else "warmingUp"
            }
            catch (platformState: Exception) {
                // A failed start is accounted like a stream stop with an error, which suspends and
                // retries after 20 s.
                instantStopped(c, "instantForegroundFailed")
                MotionLog.failure("instantForegroundFailed", platformState)
            }
        } else if (nextAt == 0L) schedule(c, now + 250)
    }

    /** Clears zones whose geometry no longer matches the stream. */
    private fun resetZones(c: Context, p: MotionParams, cause: String) {
        // The stream is stopped first because it was analysing with the zones about to be removed.
        InstantMotionService.stop()
        noteZonesReset(c, cause, "camera=${p.cameraToken} mode=${p.mode}")
        prefs(c).edit().remove("zonesInvalid").apply()
        // Blank zones make the next evaluation parse no definition, so the geometry check is
        // skipped until zones are set again.
        ConfManager.getInstance(c).set("motion_zones", "")
        // The announcement runs in the IO scope so the synchronized caller does not wait for it.
        mirror.launch { AlertCenter.announceZonesReset(c, cause) }
    }

    @Synchronized
    fun noteZonesReset(c: Context, cause: String, detail: String = "") {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "zones", "motion_zones_reset", mapOf("cause" to cause, "detail" to detail))
        // configurationChanged removes this notice again once zones are configured.
        prefs(c).edit().putLong("zonesResetAt", System.currentTimeMillis()).putString("zonesResetCause", cause).apply()
    }

    /** Re-evaluates when the crontab's motion on/off lines changed. */
    @Synchronized
    fun scheduleChanged(c: Context, before: String, after: String) {
        // Lines are whitespace-normalised and kept only when they do not start with # and end in
        // motion on or motion off, ignoring case; for example "0  7 * * *   motion ON" becomes "0
        // 7 * * * motion ON" and matches.
        fun edges(s: String): Set<String> = s.lines()
            .map { Regex("\\s+").replace(it.trim(), " ") }
            .filter { Regex("[^#].* motion (on|off)", RegexOption.IGNORE_CASE).matches(it) }
            .toSet()
        // Only a change in on/off lines counts; other crontab edits leave motion alone.
        if (edges(before) != edges(after)) {
            // Removing orderAt lets restoreSchedule apply the latest scheduled edge even if a
            // manual order was newer.
            prefs(c).edit().remove("orderAt").apply()
            invalidate()
            refresh(c)
        }
    }

    /** Applies the latest scheduled motion on/off edge if it is newer than the last order. */
    private fun restoreSchedule(c: Context) {
        // No edge at all means the schedule imposes nothing.
        val edge = MotionSchedule.lastEdge(CronManager(c).getCrontab(), ZonedDateTime.now()) ?: return
        // Only an edge newer than the last order is applied, and it then becomes the new order
        // time.
        if (edge.atMs > prefs(c).getLong("orderAt", 0L)) {
            prefs(c).edit().putBoolean("armed", edge.armed).putLong("orderAt", edge.atMs).apply()
            invalidate()
        }
    }

    /**
     * Both the mission (detection or hybrid) and the armed flag are required.
     */
    private fun enabled(c: Context, p: MotionParams): Boolean =
        ConfManager.getInstance(c).get("mission") in setOf("detection", "hybrid") && prefs(c).getBoolean("armed", false)

    /**
     * Combines box mode, thermal level, battery, housing temperature and the night allowance into
     * MotionPolicy's verdict; its reason is null when motion may run and factor stretches the
     * periodic cadence.
     */
    private fun gate(c: Context, p: MotionParams, ev: Double?): MotionPolicy.Gate {
        val battery = BatteryInfoProvider.getBatteryInfo(c)
        val nightAllowance = nightAllowanceMs(p, ev)
        // An infinite or NaN EV is passed as null, the same as an unknown light level.
        return MotionPolicy.gate(
            Bx5StatsBuilder.boxMode(c, battery.isCharging),
            Bx5SystemProbe.thermalLevel(c),
            battery.level,
            battery.isCharging,
            ev?.takeIf { !it.isInfinite() && !it.isNaN() },
            p.minEv,
            BoxClimate.temperature(),
            nightAllowance,
        )
    }

    /** Extra low-light allowance granted to instant mode at night. */
    private fun nightAllowanceMs(p: MotionParams, ev: Double?): Int =
        if (p.mode == "instant" && p.nightHoldMs > 0 && DayNight.isNight(p, ev)) p.nightHoldMs else 0

    /** Alarm entry point: samples once in periodic mode, supervises the stream in instant mode. */
    @Synchronized
    fun tick(c: Context) {
        // The alarm has fired, so nextAt is cleared; that lets evaluate and schedule set a fresh
        // one (periodic evaluate only schedules when nextAt is 0).
        nextAt = 0L
        // With an unreadable configuration, refresh records the invalid state.
        val params = runCatching { MotionConfig.now(c) }.getOrElse {
            refresh(c); return
        }
        if (params.mode == "instant") {
            // A non-null stall reason abandons the stream and only the transition is reported,
            // without re-evaluating in this tick.
            InstantMotionService.stall(params.nightFrameMaxMs)?.let { stalledWhy ->
                val stalledDetail = mapOf("why" to stalledWhy)
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "instant", "motion_instant_stalled", stalledDetail + context(c)); InstantMotionService.abandon("instantStalled:$stalledWhy"); report(c); return
            }
            refresh(c)
            // If evaluation left no alarm while streaming, one is set 30 s out so supervision
            // continues.
            if (nextAt == 0L && state == "ARMED") schedule(c, System.currentTimeMillis() + 30_000L)
            return
        }
        // The same conditions evaluate checks are repeated here; any one failing hands over to
        // refresh, which sets the matching state and alarm.
        restoreSchedule(c)
        if (!enabled(c, params) || sampling || blockers.isNotEmpty()) { refresh(c); return }
        resetDay(c)
        val now = System.currentTimeMillis()
        if (quotaSpent(c, params) || now < suspendedUntil || now < cooldownEnd(c, params)) { refresh(c); return }
        if (gate(c, params, null).reason != null) { refresh(c); return }
        if (params.mode == "instant") { refresh(c); return }
        // The flag keeps evaluate and further ticks from dispatching another sample until
        // completed clears it.
        sampling = true
        state = "ARMED"
        reason = "sampling"
        // Captured so completed can tell whether configuration or arming changed while the sample
        // ran.
        val capturedEpoch = generation
        val request = MotionTestCommand(params, automatic = true).also { currentRequest = it }
        // The tick time becomes the sample start that paces the next one in completed.
        request.onComplete = { result -> completed(c, request, result, capturedEpoch, now) }
        request.dispatch(c, CommandMetadata(CommandSource.SYSTEM))
    }

    /** Whether a sample taken under [ran] at generation [epoch] still counts. */
    internal fun sampleCounts(epoch: Long, current: Long, ran: MotionParams, inForce: MotionParams): Boolean =
        epoch == current && inForce == ran

    /**
     * Handles one periodic sample: discard if stale, account failures, otherwise store the result,
     * re-gate on its EV, feed the trigger policy, trigger a capture when confirmed and schedule
     * the next sample.
     */
    @Synchronized
    internal fun completed(
        c: Context,
        request: MotionTestCommand,
        result: Command.Result,
        epoch: Long,
        started: Long,
    ) {
        // Cleared before any early return, so evaluate and tick can run again whatever the
        // outcome.
        sampling = false
        currentRequest = null
        val params = runCatching { MotionConfig.now(c) }.getOrElse {
            refresh(c); return
        }
        // A sample from an older generation, taken under different parameters, or finished after
        // disabling is not counted at all.
        if (!sampleCounts(epoch, generation, request.params, params) || !enabled(c, params)) {
            refresh(c); return
        }
        val now = System.currentTimeMillis()
        // Every counted sample reaches the daily aggregator; success is recorded with a null
        // reason.
        val reasonName = if (result == Command.Result.SUCCESS) null
            else request.resultData["reason"]?.toString() ?: "sampleFailed"
        Bx5DailyAggregator.recordMotionSample(request.resultJson, reasonName)
        if (result != Command.Result.SUCCESS) {
            positives = 0
            val reason = request.resultData["reason"]?.toString() ?: "sampleFailed"
            // The zones no longer match the stream geometry; the next evaluation resets them.
            if (reason == "zonesGeometryChanged") {
                prefs(c).edit().putBoolean("zonesInvalid", true).apply()
                refresh(c); return
            }
            // The policy returns the new failure count and suspension end, which are persisted so
            // initialize can restore them.
            val state = MotionFailurePolicy.observe(
                MotionFailurePolicy.State(failures, suspendedUntil),
                reason,
                now,
            )
            failures = state.failures
            suspendedUntil = state.suspendedUntil
            prefs(c).edit()
                .putInt("cameraFailures", failures)
                .putLong("suspendedUntil", suspendedUntil)
                .apply()
            // The local reason shadows the property, hence this.reason.
            this.reason = reason
            // The failed sample is retried one period later unless refresh, seeing a suspension,
            // moves the alarm.
            schedule(c, now + params.period * 1000L)
            refresh(c)
            return
        }
        // A successful sample ends the failure streak.
        failures = 0
        activity.countAnalysis()
        prefs(c).edit().putInt("cameraFailures", 0).apply()
        last = request.resultJson
        sceneEvAt = now
        // Clearing the stream value makes lastSceneEv fall back to this sample's details.
        streamSceneEv = null
        prefs(c).edit().putLong("samples", prefs(c).getLong("samples", 0) + 1)
            .putString("lastResult", last?.toString()).apply()
        val ev = last?.optJSONObject("exposure")?.optDouble("ev100")
        // Gate again with the sample's own EV; a refusal drops confirmations and refresh records
        // the suspension.
        val regime = gate(c, params, ev)
        if (regime.reason != null) {
            positives = 0
            refresh(c)
            return
        }
        val detected = request.resultData["verdict"] in setOf("MOTION", "CHANGE")
        resetDay(c)
        // Returns the updated confirmation count and whether this observation triggers, given
        // cooldown, today's triggers and the quota.
        val decision = MotionTriggerPolicy.observe(
            positives, detected, params.confirm, now, cooldownEnd(c, params),
            prefs(c).getInt("triggers", 0), params.dailyQuota,
        )
        positives = decision.confirmations
        if (decision.trigger) {
            // Monotonic timestamp passed to the capture service with the trigger.
            val detectedAtNs = SystemClock.elapsedRealtimeNanos()
            positives = 0
            state = "TRIGGERED"; reason = "confirmed"
            resetDay(c)
            // The cooldown in force is stored with the trigger, so changing the setting later does
            // not shorten or extend this cooldown in cooldownEnd.
            prefs(c).edit()
                .putInt("triggers", prefs(c).getInt("triggers", 0) + 1)
                .putLong("lastTriggerAt", now)
                .putInt("lastTriggerCooldownMs", cooldownFor(params))
                .apply()
            // positiveGridZones lists set bits 0 to 11 of motionCode; for example code 5 gives [0,
            // 2].
            val trigger = JSONObject()
                .put("eventId", request.id)
                .put("reactivity", "slow")
                .put("camera", params.cameraToken)
                .put("cameraId", last?.optString("cameraId"))
                .put("zoneMask", params.zoneMask)
                .put("rotation", last?.optInt("rotation"))
                .put("positiveGridZones", JSONArray((0 until 12).filter {
                    ((request.resultData["motionCode"] as? Int ?: 0) and (1 shl it)) != 0
                }))
                .put("detector", request.resultData["verdict"])
                .put("code", request.resultData["motionCode"])
                .put("score", request.resultData["score"])
                .put("regime", "R2")
                .put("sample_ts", started)
                .put("detected_ts", now)
                .put("ref_age_s", (last?.optLong("referenceAgeMs") ?: 0L) / 1000)
                .put("ev100", ev)
                .put("exposure", last?.optJSONObject("exposure"))
                .put("night", DayNight.isNight(params, ev))
                .put("dayNight", params.dayNight)
                .put("command", params.capture)
            // Proof, zone revision and zones are copied only when the sample provided them.
            last?.optJSONObject("proof")?.let { trigger.put("proof", it) }
            last?.opt("zonesRevision")?.let { trigger.put("zonesRevision", it) }
            last?.optJSONArray("zones")?.let { trigger.put("zones", it) }
            prefs(c).edit().putString("lastTrigger", trigger.toString()).apply()
            // The log line gets a copy without proof and zones to keep it small; the stored
            // trigger keeps them.
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "trigger", "motion_trigger", mapOf("trigger" to JSONObject(trigger.toString()).apply { remove("proof"); remove("zones") }.toString()))
            Bx5DailyAggregator.recordMotionTrigger()
            MotionRuntime.reference.onTriggered()
            try {
                // The generation travels with the capture so permitsCapture can later compare it
                // against the current one.
                val capture = Intent(c, CaptureForegroundService::class.java)
                    .putExtra("command", params.capture)
                    .putExtra("com.tallevo.android.service.extra.COMMAND_SOURCE", "MOTION")
                    .putExtra("motion_trigger", trigger.toString())
                    .putExtra("motion_detected_ns", detectedAtNs)
                    .putExtra("motion_exposure", last?.optJSONObject("exposure")?.toString())
                    .putExtra("motion_generation", generation)
                // A failed start is only logged; the trigger, counters and cooldown already stand.
                ContextCompat.startForegroundService(c, capture)
            } catch (e: Exception) {
                MotionLog.failure("captureStartFailed", e)
            }
        }
        // A pending confirmation is re-sampled quickly; otherwise the gate's factor stretches the period.
        val confirmedContinuation = positives > 0
        // For example, period 60 s and gate factor 2 with the sample started at 10:00:00 give
        // 10:02:00, but never earlier than 250 ms from now.
        schedule(
            c,
            if (confirmedContinuation) now + 2_000L
            else maxOf(now + 250L, started + params.period * regime.factor * 1000L),
        )
        // Final evaluation may still override state and alarm, for example for cooldown or quota.
        refresh(c)
    }

    /** Whether a motion capture started at generation [epoch] may still proceed. */
    @Synchronized
    fun permitsCapture(c: Context, epoch: Long): Boolean {
        // A scheduled edge that passed meanwhile is applied first, so a disarm edge refuses the
        // capture.
        restoreSchedule(c)
        // A generation change takes precedence, then an unreadable configuration, then
        // disablement, then the gate's reason.
        val refusal: String? = if (epoch != generation) "generationChanged"
            else runCatching {
                val params = MotionConfig.read(c)
                if (!enabled(c, params)) "disabledOrDisarmed" else gate(c, params, null).reason
            }.getOrElse { "invalidConfiguration" }
        refusal?.let {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "permitsCapture", "motion_capture_refused", mapOf("reason" to it, "epoch" to epoch.toString(), "generation" to generation.toString()))
        }
        // Every refusal is logged with both generations before returning false.
        return refusal == null
    }

    /** Removes automatic acquisition before another workflow claims the camera. */
    @Synchronized
    fun resourceBusy(c: Context, owner: Any) {
        // The set uses identity, so two owners that are equal but distinct are tracked separately
        // and each must be released.
        blockers.add(owner)
        InstantMotionService.stop()
        positives = 0
        // A periodic sample in flight is preempted so the camera is freed.
        MotionTestCommand.preempt()
        MotionRuntime.reference.invalidate()
        // Before initialize the blocker is only recorded; evaluate will see it.
        if (initialized) {
            state = "SUSPENDED"
            reason = "cameraOrMaintenanceBusy"
            cancelAlarm(c)
            report(c)
        }
    }

    /** Resumes evaluation once the last external owner has released the camera. */
    @Synchronized
    fun resourceReleased(c: Context, owner: Any) {
        // Releasing an unknown owner, or releasing before initialize, changes nothing.
        if (!blockers.remove(owner) || !initialized) return
        if (blockers.isEmpty()) {
            // The 2.5 s alarm gives evaluation a retry after the camera frees; refresh may replace
            // it.
            schedule(c, System.currentTimeMillis() + 2_500)
            refresh(c)
        }
    }

    /** Snapshot of the motion state for status surfaces. */
    @Synchronized
    fun status(c: Context): JSONObject {
        // Daily counters are rolled over first so today's figures belong to the current date.
        resetDay(c)
        val p = prefs(c)
        // An unreadable configuration yields defaults rather than an exception: disabled, periodic
        // mode and no params.
        val parsedConfig = runCatching { MotionConfig.read(c) }.getOrNull()
        val referenceSnapshot = MotionRuntime.reference.snapshot()
        val referenceExposure = referenceSnapshot?.exposure
        return JSONObject()
            .put("timezone", ZoneId.systemDefault().id)
            // -1 when the setting is unavailable.
            .put("timezoneAuto", Settings.Global.getInt(
                c.contentResolver, Settings.Global.AUTO_TIME_ZONE, -1
            ).let { if (it < 0) JSONObject.NULL else it == 1 })
            .put("suspendedUntil", suspendedUntil.takeIf { it > System.currentTimeMillis() } ?: JSONObject.NULL)
            .put("cameraFailures", failures)
            .put("lastTrigger", p.getString("lastTrigger", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject.NULL)
            .put("enabled", parsedConfig?.let { enabled(c, it) } ?: false)
            .put("mode", parsedConfig?.mode ?: "periodic")
            .put("continuous", parsedConfig?.mode == "instant")
            .put("instant", InstantMotionService.liveDiagnostics() ?: JSONObject.NULL)
            // Periodic mode stretches the cadence by the gate's factor.
            .put("effectivePeriod", if (state == "ARMED" && parsedConfig != null && parsedConfig.mode != "instant")
                parsedConfig.period * gate(c, parsedConfig, null).factor else JSONObject.NULL)
            .put("reference", JSONObject()
                .put("valid", referenceSnapshot != null)
                .put("ageS", MotionRuntime.reference.ageMs(SystemClock.elapsedRealtime()) / 1000)
                .put("ev100", if (referenceExposure != null) referenceExposure.ev100 else JSONObject.NULL)
                .put("exposureUs", if (referenceExposure != null) referenceExposure.exposureNs / 1000 else JSONObject.NULL)
                .put("iso", if (referenceExposure != null) referenceExposure.iso else JSONObject.NULL))
            .put("today", JSONObject()
                .put("samples", p.getLong("samples", 0))
                .put("triggers", p.getInt("triggers", 0))
                .put("quotaLeft", ((parsedConfig?.dailyQuota ?: 0) - p.getInt("triggers", 0)).coerceAtLeast(0)))
            .put("lastDecision", last ?: JSONObject.NULL)
            .put("state", state)
            .put("reason", reason)
            .put("regime", if (state in setOf("ARMED", "TRIGGERED", "COOLDOWN"))
                (if (parsedConfig?.mode == "instant") "CONTINUOUS" else "R2")
                else "R0")
            .put("armed", p.getBoolean("armed", false))
            .put("sampling", sampling)
            .put("zonesReset", p.getLong("zonesResetAt", 0L).takeIf { it > 0 }
                ?.let { JSONObject().put("at", it).put("cause", p.getString("zonesResetCause", "")) }
                ?: JSONObject.NULL)
            .put("nextSampleAt", nextAt.takeIf { it > 0 && !(parsedConfig?.mode == "instant" && state == "ARMED") } ?: JSONObject.NULL)
            .put("day", p.getString("day", ""))
            .put("triggersToday", p.getInt("triggers", 0))
            .put("samplesToday", p.getLong("samples", 0))
            .put("confirmations", positives)
            .put("lastTriggerAt", p.getLong("lastTriggerAt", 0))
            .put("lastResult", last ?: p.getString("lastResult", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject.NULL)
            .put("params", runCatching { MotionRuntime.paramsJson(MotionConfig.read(c)) }.getOrNull() ?: JSONObject.NULL)
    }

    /**
     * Recorded with each trigger as lastTriggerCooldownMs.
     */
    fun cooldownFor(p: MotionParams): Int = p.cooldownMs

    /** End of the cooldown after the last trigger, using the cooldown that trigger was taken under. */
    fun cooldownEnd(c: Context, p: MotionParams): Long = prefs(c).getLong("lastTriggerAt", 0) +
        if (prefs(c).contains("lastTriggerCooldownMs")) prefs(c).getInt("lastTriggerCooldownMs", p.cooldownMs) else p.cooldownMs

    /**
     * Whether the instant stream may keep analysing. The gate verdict is cached
     * for one second so a frame rate does not turn into gate work per frame.
     */
    @Synchronized
    fun instantMayRun(c: Context): Boolean {
        // The gate is recomputed at most once per second of elapsed realtime, together with
        // schedule edges and the day rollover.
        val nowElapsed = SystemClock.elapsedRealtime()
        if (instantGateAt == 0L || nowElapsed - instantGateAt >= 1_000L) {
            restoreSchedule(c)
            resetDay(c)
            // An unreadable configuration stops the stream without updating the cache.
            val p = runCatching { MotionConfig.read(c) }.getOrNull() ?: return false
            instantGateReason = gate(c, p, null).reason
            instantGateAt = nowElapsed
        }
        // Conditions are judged against the parameters of the last evaluation, not the ones just
        // read; without any, the stream may not run.
        val demoted = lastParams
            ?: return false
        // A capture in progress bypasses quota and cooldown; otherwise triggers must be below the
        // quota and the cooldown over, and every other condition must hold too.
        return (InstantMotionService.isCapturing() || prefs(c).getInt("triggers", 0) <
            demoted.dailyQuota && System.currentTimeMillis() >= cooldownEnd(c, demoted)) &&
            demoted.mode == "instant" && enabled(c, demoted) && blockers.isEmpty() &&
            !sampling && !prefs(c).getBoolean("zonesInvalid", false) &&
            instantGateReason == null && System.currentTimeMillis() >= suspendedUntil
    }

    @Synchronized
    fun instantStopped(c: Context, error: String?) {
        // An error drops confirmations and is accounted either as invalid zones or as a camera
        // failure.
        if (error != null) {
            positives = 0
            if (error == "zonesGeometryChanged") {
                prefs(c).edit().putBoolean("zonesInvalid", true).apply()
            } else {
                val state = MotionFailurePolicy.observe(
                    MotionFailurePolicy.State(failures, suspendedUntil),
                    error,
                    System.currentTimeMillis(),
                )
                failures = state.failures
                suspendedUntil = state.suspendedUntil
                prefs(c).edit()
                    .putInt("cameraFailures", failures)
                    .putLong("suspendedUntil", suspendedUntil)
                    .apply()
            }
            // State is set even before initialize, but only an initialized controller schedules
            // and reports.
            state = "SUSPENDED"
            reason = error
        }
        if (!initialized) return
        // Retry delays: 2.5 s after a clean stop, 3 s after a zone geometry change, 20 s after any
        // other error.
        schedule(c, System.currentTimeMillis() +
            if (error == null) 2_500L
            else if (error == "zonesGeometryChanged") 3_000L
            else 20_000L)
        report(c)
    }

    /** Accounts one instant-stream decision; returns the trigger when it confirms one. */
    @Synchronized
    fun instantObservation(
        c: Context,
        p: MotionParams,
        d: MotionDecision.Decision,
        details: JSONObject,
    ): JSONObject? {
        // A decision computed under parameters other than the last evaluated ones is ignored.
        if (!instantMayRun(c) || p != lastParams) return null
        activity.countAnalysis()
        val now = System.currentTimeMillis()
        resetDay(c)
        val prefs = prefs(c)
        // Without sceneEv100, getJSONObject and getDouble throw when the exposure data is missing.
        val ev: Double = sceneEvOf(details) ?: details.getJSONObject("exposure").getDouble("ev100")
        // With an exposure program the floor value is null (program still sees) or -100; without
        // one it is the scene EV itself.
        val floorEv: Double? = if (details.has("exposureProgram")) floorEvOf(details) else ev
        // Below the floor, the details become last so the next evaluation's light gate sees them
        // and suspends the stream.
        if (floorEv != null && floorEv < MotionPolicy.effectiveMinEv(
                p.minEv,
                nightAllowanceMs(p, floorEv)
            )
        ) {
            positives = 0
            last = details
            sceneEvAt = now
            refresh(c)
            return null
        }
        // Same policy as periodic sampling, fed by the stream's own positive flag.
        val decision = MotionTriggerPolicy.observe(
            positives,
            d.positive,
            p.confirm,
            now,
            cooldownEnd(c, p),
            prefs.getInt("triggers", 0),
            p.dailyQuota,
        )
        positives = decision.confirmations
        state = "ARMED"
        reason = "streaming"
        // Most decisions end here, leaving state ARMED and reason streaming.
        if (!decision.trigger) return null
        positives = 0
        failures = 0
        state = "TRIGGERED"
        reason = "confirmed"
        // The trigger starts as a copy of the details; sample_ts is the wall time minus the
        // frame's age, so a frame sensed 150 ms ago gets now minus 150.
        val trigger = JSONObject(details.toString())
            .put("eventId", UUID.randomUUID().toString())
            .put("reactivity", "instant")
            .put("generation", generation)
            .put("zoneMask", p.zoneMask)
            .put("regime", "CONTINUOUS")
            .put("detector", d.verdict.name)
            .put("code", d.motionCode)
            .put("score", d.score)
            .put("detected_ts", now)
            .put(
                "detectedNs",
                SystemClock.elapsedRealtimeNanos(),
            )
            .put(
                "sample_ts",
                now - (SystemClock.elapsedRealtimeNanos() - details.getLong("sourceSensorNs")) / 1_000_000,
            )
            .put(
                "positiveGridZones",
                JSONArray((0 until 12).filter { (d.motionCode and (1 shl it)) != 0 }),
            )
            .put("command", p.capture)
            .put("ev100", ev)
            .put("night", DayNight.isNight(p, ev))
            .put("dayNight", p.dayNight)
        // put returns the same object, so details itself is tagged and kept as last.
        last = details.put("verdict", d.verdict.name).put("score", d.score)
            .put("regime", "CONTINUOUS")
        sceneEvAt = now
        // One edit commits the trigger count, cooldown basis, failure reset and both JSON records.
        prefs.edit()
            .putInt("triggers", prefs.getInt("triggers", 0) + 1)
            .putLong("lastTriggerAt", now)
            .putInt("lastTriggerCooldownMs", cooldownFor(p))
            .putInt("cameraFailures", 0)
            .putString("lastTrigger", trigger.toString())
            .putString("lastResult", last.toString())
            .apply()
        Bx5DailyAggregator.recordMotionTrigger()
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.MOTION,
            "instant",
            "motion_instant_trigger",
            mapOf(
                "eventId" to trigger.getString("eventId"),
                "score" to d.score,
                "sourceSensorNs" to details.getLong("sourceSensorNs"),
            ),
        )
        // The transition to TRIGGERED is logged before the trigger is returned to the caller.
        report(c)
        return trigger
    }

    /** Hourly summary line: current state, time per state, analyses, counters and stream health. */
    @Synchronized
    fun logHourly(c: Context) {
        // Before initialize only a marker line is logged.
        if (!initialized) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "hourly", "motion_hourly", mapOf("state" to "NOT_INITIALIZED"))
            return
        }
        // A pending transition is logged first so the summary follows it.
        report(c)
        resetDay(c)
        // Time per state and analysis count come from MotionActivity, whose clock is elapsed
        // realtime.
        val summary = activity.summary()
        val triggers = prefs(c).getInt("triggers", 0)
        MasterLogger.log(
            MasterLogger.Level.INFO, MasterLogger.Component.MOTION, "hourly", "motion_hourly",
            linkedMapOf<String, Any>(
                "state" to (summary.current ?: MotionActivity.key(state, reason)),
                "since_s" to summary.currentSinceMs / 1000,
                "time" to MotionActivity.format(summary.timeInStateMs),
                "analyses" to summary.analyses,
            ).also { map ->
                map.putAll(context(c))
                map["triggers_today"] = triggers
                // Quota left is never negative and appears only once parameters are known.
                lastParams?.let { map["quota_left"] = (it.dailyQuota - triggers).coerceAtLeast(0) }
                if (lastParams?.mode == "instant") {
                    val stream = InstantMotionService.streamState()
                    map["stream"] = stream
                    // Frame rate and largest gap are added only for a running stream, and only
                    // when finite.
                    InstantMotionService.diagnostics?.takeIf { stream == "running" }?.let { d ->
                        d.optDouble("observedFps").takeUnless { it.isNaN() || it.isInfinite() }
                            ?.let { map["fps"] = "%.1f".format(Locale.ROOT, it) }
                        d.optDouble("maxFrameGapMs").takeUnless { it.isNaN() || it.isInfinite() }
                            ?.let { map["max_gap_ms"] = it.toLong() }
                    }
                }
            },
        )
    }

    /** Logs a state transition, with the context, and nothing else. */
    private fun report(c: Context) {
        // A null result means no transition, so nothing is logged.
        val left = activity.observe(state, reason) ?: return
        MasterLogger.log(
            if (state == "SUSPENDED" && reason !in expectedSuspensions) MasterLogger.Level.WARN else MasterLogger.Level.INFO,
            MasterLogger.Component.MOTION, "state", "motion_state",
            linkedMapOf<String, Any>("from" to (left.from ?: "none"), "to" to left.to, "after_s" to left.afterMs / 1000)
                .also { it.putAll(context(c)) },
        )
        // Every report while suspended for the quota reaches here; announceQuotaReached keeps the
        // announcement to one.
        if (state == "SUSPENDED" && reason == "dailyQuota") announceQuotaReached(c)
    }

    /** Announces the exhausted daily quota once per day and quota value. */
    private fun announceQuotaReached(c: Context) {
        // The token combines the local date and the quota value, so a new day or a changed quota
        // announces again.
        val token = "${LocalDate.now()}:${lastParams?.dailyQuota}"
        if (prefs(c).getString("quotaAnnounced", null) == token) return
        prefs(c).edit().putString("quotaAnnounced", token).apply()
        mirror.launch { AlertCenter.announceQuotaBlock() }
    }

    /** Fields attached to every motion log line. */
    private fun context(c: Context): Map<String, Any> {
        // Fields are inserted in a fixed order; missing parameters or mission appear as ?.
        val map = linkedMapOf<String, Any>(
            "mode" to (lastParams?.mode ?: "?"),
            "sensitivity" to (lastParams?.sensitivity ?: "?"),
            "mission" to (ConfManager.getInstance(c).get("mission") ?: "?"),
            "armed" to prefs(c).getBoolean("armed", false),
        )
        // EV and thermal level are added only when finite or above zero.
        last?.optJSONObject("exposure")?.optDouble("ev100")?.takeIf { !it.isNaN() && !it.isInfinite() }
            ?.let { map["ev100"] = "%.1f".format(Locale.ROOT, it) }
        Bx5SystemProbe.thermalLevel(c).takeIf { it > 0 }
            ?.let { map["thermal"] = Bx5SystemProbe.thermalLabel(it) }
        BoxClimate.temperature()?.let { map["housing_c"] = "%.1f".format(Locale.ROOT, it) }
        // The next check is omitted while streaming, where the alarm is only supervision.
        if (nextAt > 0 && (lastParams?.mode != "instant" || state != "ARMED"))
            map["next_check"] = Instant.ofEpochMilli(nextAt)
                .atZone(ZoneId.systemDefault()).toLocalTime().withNano(0).toString()
        return map
    }

    /** Resets the daily counters when the local date changed. */
    private fun resetDay(c: Context) {
        // The stored day is the ISO local date; a date change, including one from a time zone
        // change, resets triggers and samples.
        val today = LocalDate.now().toString()
        if (prefs(c).getString("day", "") == today) return
        prefs(c).edit()
            .putString("day", today).putInt("triggers", 0).putLong("samples", 0).remove("hour").remove("hourTriggers")
            .apply()
    }

    private fun quotaSpent(c: Context, p: MotionParams): Boolean {
        // The full quota stops triggering outright; with even spread an hourly share applies.
        val spent = prefs(c).getInt("triggers", 0)
        if (spent >= p.dailyQuota) return true
        if (p.quotaSpread != "even") return false
        // Even spread: only the share of the quota for the hours begun so far is available.
        val elapsedHours = LocalTime.now().hour + 1
        // For example, quota 24 during the 09 hour gives round(24 x 10 / 24) = 10; quota 5 during
        // the 00 hour rounds to 0 and is raised to 1.
        val allowed = maxOf(1, Math.round(p.dailyQuota * elapsedHours / 24.0).toInt())
        return spent >= allowed
    }

    /**
     * Start of tomorrow in the system zone, as epoch millis.
     */
    private fun midnight(): Long = LocalDate.now().plusDays(1)
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Start of the next full hour in the system zone.
     */
    private fun nextHour(): Long = ZonedDateTime.now(ZoneId.systemDefault())
        .truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant().toEpochMilli()

    /**
     * A fixed request code and action make every call return the same PendingIntent, so a new
     * alarm replaces the previous one.
     */
    private fun pending(c: Context): PendingIntent =
        PendingIntent.getBroadcast(c, 5505, Intent(c, MotionAlarmReceiver::class.java).setAction(ACTION), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * The stored next time is cleared along with the alarm, so evaluate and status see no pending
     * check.
     */
    private fun cancelAlarm(c: Context) {
        ((c.getSystemService(Context.ALARM_SERVICE) as AlarmManager)).cancel(pending(c))
        nextAt = 0
    }

    private fun schedule(c: Context, at: Long) {
        // An identical time is skipped to avoid rescheduling the same alarm.
        if (nextAt == at) return
        nextAt = at
        val alarmManager = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            // setAlarmClock sets an exact alarm that the system also treats as a user-visible
            // alarm clock.
            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(at, null), pending(c))
        } catch (e: SecurityException) {
            // Without the exact alarm there is no tick, so the state says so.
            nextAt = 0
            // The state records that no tick will arrive; the next refresh re-evaluates and may
            // retry scheduling.
            state = "SUSPENDED"
            reason = "exactAlarmUnavailable"
            MotionLog.failure(reason, e)
        }
    }
}
