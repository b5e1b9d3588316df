package com.tallevo.android.stats

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.tallevo.android.util.MasterLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
  * Live vibration monitor (system health: VIBRATION).
  *
  * One shared SensorEventListener on the accelerometer + gyroscope, registered
  * while at least one holder exists (see [hold], [release] and [measuring]).
  *
  * Samples are collected in windows of up to [WINDOW_MS] at 100Hz; each closed
  * window is reduced to RMS and peak per sensor:
  *    - per window:  aggregated into the daily profile (-> Bx5DailyAggregator)
  *    - memory:      last completed window ([lastWindow])
  *
  *  class OK / WARNING / ERROR:
  *    ROTATION (decides whenever present):
  *      energy RMS ≥ 1 °/s            ERROR
  *      energy RMS ≥ 0.3 °/s          WARNING
  *      below                         OK
  *
  *    ACCELERATION (fallback for devices without a gyro):
  *      energy RMS ≥ 20 mg            ERROR
  *      energy RMS ≥ 5 mg             WARNING
  *      below                         OK
  */
object VibrationMonitor {
    private const val TAG = "VibrationMonitor"

    private var manager: SensorManager? = null

    private val lock = Any() // holders + handler creation: any thread
    private val holders = mutableSetOf<String>() // running while any holder exists

    const val SURVEY_MS = 10_000L
    private const val SAMPLING_PERIOD_US = 10_000 // 100Hz for both sensors
    private const val MIN_SAMPLES = 50 // ~0.5s @ 100Hz
    private const val MAX_SAMPLES = 4096 // per sensor and window
    private const val WINDOW_MS = SURVEY_MS
    private const val MIN_WINDOW_MS = SURVEY_MS / 10 // shorter windows are not counted

    /** m/s² → mg. */
    private const val MG_PER_MS2 = 1000.0 / SensorManager.GRAVITY_EARTH
    private const val DEG_PER_RAD = 180.0 / Math.PI
    private const val STILL_MG = 20.0 // windows quieter than this update the gravity vector
    private const val SETTLE_MS = 200L

    private var lastWindow: Window? = null // last completed window

    data class Axis(
        val rms: Double, // RMS of the deviation from the window mean, scaled
        val peak: Double, // largest single deviation, scaled
    )

    data class Window(
        val endedAtMs: Long,
        val durationMs: Long,
        val acceleration: Axis?,
        val rotation: Axis?,
    )

    /**
      * One measurement window per sensor, reusable buffers, sequential fill —
      * the listener just copies on the Handler thread.
      */
    private val acc = FloatArray(MAX_SAMPLES * 3)
    private val gyro = FloatArray(MAX_SAMPLES * 3)
    private var accCount = 0
    private var gyroCount = 0
    private var windowStartNs = 0L // start of the currently measured window (event clock)
    private var lastEventNs = 0L // timestamp of the latest event

    private var sessionWindows = 0 // windows recorded this session
    private var sessionHolder = "" // holder that started the session

    private val listener =
        object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // windowStartNs is set SETTLE_MS past registration, so early events return here
                // without touching the buffers or lastEventNs.
                if (event.timestamp < windowStartNs) return // still inside the settle period
                when (event.sensor.type) {
                    Sensor.TYPE_GYROSCOPE -> gyroCount = append(gyro, gyroCount, event.values)
                    else -> accCount = append(acc, accCount, event.values)
                }
                lastEventNs = event.timestamp
                // A window closes after WINDOW_MS or when either buffer fills. At 100Hz a 10s
                // window holds about 1000 samples, so the 4096 cap is only reached if events
                // arrive faster than about 409 per second.
                if (event.timestamp - windowStartNs >= WINDOW_MS * 1_000_000L ||
                    accCount == MAX_SAMPLES ||
                    gyroCount == MAX_SAMPLES
                ) {
                    closeWindow(event.timestamp)
                    // The closing event's sample went into the old window. The next window is
                    // timed from this same timestamp.
                    windowStartNs = event.timestamp
                }
            }

            override fun onAccuracyChanged(
                sensor: Sensor,
                accuracy: Int,
            ) = Unit
        }

    /**
      * Consumer start. The first holder registers the listener, all following only
      * join. Safe from any thread; functionally no-op when the device has no sensors.
      */
    fun hold(
        context: Context,
        holder: String,
    ) {
        // A duplicate holder returns here and changes nothing. Only the step from zero to one
        // holder starts listening.
        val appContext = context.applicationContext
        // The application context is passed so the posted task keeps no shorter-lived Context.
        // Start and stop are posted under the lock, so they reach the looper in holder-count order.
        synchronized(lock) {
            if (!holders.add(holder)) return
            if (holders.size == 1) sensorHandler().post { startListening(appContext, holder) }
        }
    }

    fun release(holder: String) {
        // The handler exists once a first hold has run. stopListening runs on the same looper,
        // after any pending startListening.
        synchronized(lock) {
            if (!holders.remove(holder)) return
            if (holders.isEmpty()) handler?.post(::stopListening)
        }
    }

    val isListening: Boolean get() = synchronized(lock) { holders.isNotEmpty() }

    /**
      * Runs [block] while holding the monitor for at least [minMs]: hold→block→release,
      * so the run shows up as a vibration-session line and in the hour profile.
      * block > minMs → measuring exactly as long as it takes.
      */
    suspend fun <T> measuring(
        context: Context,
        holder: String,
        minMs: Long,
        block: suspend () -> T,
    ): T {
        val start = SystemClock.elapsedRealtime()
        hold(context, holder)
        try {
            val result = block()
            // Example: minMs = 10000 and block took 3000 ms, so the delay is 7000 ms. If block ran
            // longer than minMs, there is no delay.
            val remaining = minMs - (SystemClock.elapsedRealtime() - start)
            if (remaining > 0) delay(remaining)
            return result
        } finally {
            release(holder)
            // stopListening closes the last window and was just posted to the sensor
            // thread — await it (bounded) before returning.
            withContext(NonCancellable) { awaitSensorThread() }
        }
    }

    // sensor thread: created on first use, reused for the process lifetime
    private var handler: Handler? = null

    private fun sensorHandler(): Handler =
        synchronized(lock) {
            handler
                ?: run {
                    val t = HandlerThread("vibration").apply { start() }
                    Handler(t.looper).also { handler = it }
                }
        }

    /**
     * The marker is posted after stopListening on the same looper, so its completion means earlier
     * tasks have run. After 500 ms this returns anyway.
     */
    private suspend fun awaitSensorThread() {
        val h = handler ?: return
        val done = CompletableDeferred<Unit>()
        h.post { done.complete(Unit) }
        withTimeoutOrNull(500) { done.await() }
    }

    private fun startListening(
        context: Context,
        holder: String,
    ) {
        try {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
            if (accelerometer == null && gyroscope == null) return
            accCount = 0
            gyroCount = 0
            // settle window: events from the first SETTLE_MS after registration are skipped
            windowStartNs = SystemClock.elapsedRealtimeNanos() + SETTLE_MS * 1_000_000L
            // If no event arrives, closing at lastEventNs gives a duration of 0 and the window is
            // not counted.
            lastEventNs = windowStartNs
            sessionWindows = 0
            sessionHolder = holder
            val bgHandler = handler
            // Passing the handler delivers callbacks on the sensor thread, so the buffers and
            // counters are only touched there.
            if (accelerometer != null) sensorManager.registerListener(listener, accelerometer, SAMPLING_PERIOD_US, bgHandler)
            if (gyroscope != null) sensorManager.registerListener(listener, gyroscope, SAMPLING_PERIOD_US, bgHandler)
            // manager is set only after a successful registration. stopListening treats null as
            // nothing to stop.
            manager = sensorManager
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                TAG,
                "vibration_start_failed",
                mapOf("error" to (e.message ?: e.javaClass.simpleName)),
            )
        }
    }

    private fun stopListening() {
        val sensorManager = manager ?: return // already stopped
        manager = null
        try {
            sensorManager.unregisterListener(listener)
        } catch (_: Exception) {
        }
        // The duration runs up to the last accepted event, not to the time of stopping.
        closeWindow(lastEventNs) // the last window only covers up to the last event
        if (sessionWindows == 0) return // nothing recorded: no session line
        val lastSnapshot = lastWindow
        MasterLogger.log(
            MasterLogger.Level.TRACE,
            MasterLogger.Component.SYSTEM_HEALTH,
            TAG,
            "vibration_session",
            mapOf(
                "holder" to sessionHolder,
                "windows" to sessionWindows.toString(),
                "rotation_dps" to (lastSnapshot?.rotation?.rms?.let { "%.3f".format(Locale.US, it) } ?: "-"),
                "acceleration_mg" to (lastSnapshot?.acceleration?.rms?.let { "%.1f".format(Locale.US, it) } ?: "-"),
            ),
        )
    }

    private fun append(
        buffer: FloatArray,
        index: Int,
        values: FloatArray,
    ): Int {
        // Once a buffer is full, further samples are dropped. Events with fewer than three values
        // are ignored.
        if (index >= MAX_SAMPLES || values.size < 3) return index
        buffer[index * 3] = values[0]
        buffer[index * 3 + 1] = values[1]
        buffer[index * 3 + 2] = values[2]
        return index + 1
    }

    private fun closeWindow(endNs: Long) {
        val durationMs = (endNs - windowStartNs) / 1_000_000
        val rotation = axis(gyro, gyroCount, DEG_PER_RAD)
        val acceleration = axis(acc, accCount, MG_PER_MS2)
        // gravity only from quiet windows, so vibration cannot drag it sideways
        if (acceleration != null && acceleration.rms < STILL_MG) mean(acc, accCount)?.let { g ->
            gravity = g
            gravityAtMs = System.currentTimeMillis()
        }
        // Counts reset even when the window is then discarded, so its samples never carry into the
        // next window.
        accCount = 0
        gyroCount = 0
        // MIN_WINDOW_MS is 1000 ms.
        if (durationMs < MIN_WINDOW_MS) return // too short — not counted
        if (acceleration == null && rotation == null) return // no samples (sensor missing/fell silent)
        lastWindow =
            Window(
                endedAtMs = System.currentTimeMillis(),
                durationMs = durationMs,
                acceleration = acceleration,
                rotation = rotation,
            ).also {
                sessionWindows++
                Bx5DailyAggregator.recordVibration(it)
            }
    }

    /** Per-axis mean of a sample window, null below [MIN_SAMPLES]. */
    internal fun mean(
        xyz: FloatArray,
        count: Int,
    ): DoubleArray? {
        if (count < MIN_SAMPLES) return null
        val total = DoubleArray(3)
        for (i in 0 until count) {
            total[0] += xyz[i * 3]
            total[1] += xyz[i * 3 + 1]
            total[2] += xyz[i * 3 + 2]
        }
        return DoubleArray(3) { total[it] / count }
    }

    /** RMS and peak of the deviation from the window mean, times [scale]. */
    internal fun axis(
        xyz: FloatArray,
        count: Int,
        scale: Double,
    ): Axis? {
        // Removing the mean means a constant reading adds nothing. Example: every sample at (0, 0,
        // 9.81) gives an RMS of 0.
        if (count < MIN_SAMPLES) return null
        // per-axis mean, removed before the RMS (constant offset)
        var sumX = 0.0
        var sumY = 0.0
        var sumZ = 0.0
        for (i in 0 until count) {
            sumX += xyz[i * 3]
            sumY += xyz[i * 3 + 1]
            sumZ += xyz[i * 3 + 2]
        }
        val meanX = sumX / count
        val meanY = sumY / count
        val meanZ = sumZ / count
        var energySum = 0.0
        var peakSq = 0.0
        for (i in 0 until count) {
            val dx = xyz[i * 3] - meanX
            val dy = xyz[i * 3 + 1] - meanY
            val dz = xyz[i * 3 + 2] - meanZ
            // This is the squared length of the 3-D deviation. peak is the largest single length,
            // not a per-axis maximum.
            val sq = dx * dx + dy * dy + dz * dz
            energySum += sq
            if (sq > peakSq) peakSq = sq
        }
        // Example: a gyro RMS of 0.01 rad/s × DEG_PER_RAD ≈ 0.573 °/s, which gives WARNING.
        return Axis(sqrt(energySum / count) * scale, sqrt(peakSq) * scale)
    }

    private const val ROTATION_WARNING_DPS = 0.3
    private const val ROTATION_ERROR_DPS = 1.0
    private const val ACCELERATION_WARNING_MG = 5.0
    private const val ACCELERATION_ERROR_MG = 20.0

    const val UNUSED = "UNUSED" // no samples: sensor missing/off
    const val OK = "OK"
    const val WARNING = "WARNING"
    const val ERROR = "ERROR"

    internal fun level(
        rotationDps: Double?,
        accelerationMg: Double?,
    ): String {
        // rotation decides when present; acceleration is the fallback
        return when {
            // When rotation is present, acceleration is ignored even if it is high.
            rotationDps != null -> when {
                rotationDps >= ROTATION_ERROR_DPS -> ERROR
                rotationDps >= ROTATION_WARNING_DPS -> WARNING
                else -> OK
            }
            accelerationMg == null -> UNUSED
            accelerationMg >= ACCELERATION_ERROR_MG -> ERROR
            accelerationMg >= ACCELERATION_WARNING_MG -> WARNING
            else -> OK
        }
    }

    private fun worst(
        a: String,
        b: String,
    ): String {
        // severity order, lowest first
        val order = listOf(UNUSED, OK, WARNING, ERROR)
        // On equal severity a is returned. A string outside the list has index -1 and ranks below
        // UNUSED.
        return if (order.indexOf(a) >= order.indexOf(b)) a else b
    }

    internal fun fold(
        node: JSONObject,
        window: Window,
    ) {
        node.put("windows", node.optLong("windows") + 1)
        node.put("durMs", node.optLong("durMs") + window.durationMs)
        window.acceleration?.let { foldAxis(sub(node, "acc"), it, window.durationMs) }
        window.rotation?.let { foldAxis(sub(node, "gyro"), it, window.durationMs) }
    }

    private fun foldAxis(
        node: JSONObject,
        axis: Axis,
        durMs: Long,
    ) {
        // Storing rms² × duration lets energyMean return a duration-weighted RMS. Example: 1 mg
        // for 10 s and 3 mg for 10 s gives sqrt((10000 + 90000) / 20000) ≈ 2.24 mg.
        node.put("sq", node.optDouble("sq", 0.0) + axis.rms * axis.rms * durMs)
        // An axis keeps its own duration because a window may lack that sensor.
        node.put("durMs", node.optLong("durMs") + durMs)
        // max is the highest window RMS; peak is the highest single deviation of any window.
        if (axis.rms > node.optDouble("max", 0.0)) node.put("max", axis.rms)
        if (axis.peak > node.optDouble("peak", 0.0)) node.put("peak", axis.peak)
    }

    internal fun countHour(
        dayNode: JSONObject,
        hourState: String,
    ) {
        // Only measured hours enter the counts, so UNUSED never counts as OK.
        if (hourState == UNUSED) return // hour without measurement: not counted
        val node = sub(dayNode, "hours")
        node.put("measured", node.optInt("measured") + 1)
        if (hourState == WARNING) node.put("warning", node.optInt("warning") + 1)
        if (hourState == ERROR) node.put("error", node.optInt("error") + 1)
    }

    /** One hour's vibration verdict from its accumulated node. */
    fun hourJson(node: JSONObject?): JSONObject {
        val accel = energyMean(node?.optJSONObject("acc"))
        val rot = energyMean(node?.optJSONObject("gyro"))
        return JSONObject().apply {
            put("state", level(rot, accel))
            // Measured seconds use integer division: 9999 ms counts as 9.
            put("measured", (node?.optLong("durMs") ?: 0L) / 1000)
            put("acceleration", periodAxisJson(node?.optJSONObject("acc"), accel, 1))
            put("rotation", periodAxisJson(node?.optJSONObject("gyro"), rot, 2))
        }
    }

    /**
      * One day's verdict from its day node: vibration values of the whole day plus
      * the hour counts (measured/warning/error).
      * State: the worse of the day's own state and ERROR with an error hour,
      * otherwise WARNING with a warning hour.
      */
    fun dailyJson(node: JSONObject?): JSONObject {
        val result = hourJson(node)
        val hours = node?.optJSONObject("hours")
        val dayVerdict =
            when {
                // An error hour outranks a warning hour. With neither, UNUSED leaves the day's own
                // state unchanged in worst.
                hours != null && hours.optInt("error") > 0 -> ERROR
                hours != null && hours.optInt("warning") > 0 -> WARNING
                else -> UNUSED
            }
        result.put("state", worst(result.optString("state"), dayVerdict))
        result.put("windows", node?.optLong("windows") ?: 0L)
        result.put("hoursMeasured", hours?.optInt("measured") ?: 0)
        result.put("hoursWarning", hours?.optInt("warning") ?: 0)
        result.put("hoursError", hours?.optInt("error") ?: 0)
        return result
    }

    /** Duration-weighted RMS from a node: sqrt(Σ sq / Σ dur). */
    private fun energyMean(node: JSONObject?): Double? {
        val durMs = node?.optLong("durMs") ?: 0L
        if (durMs <= 0) return null
        // durMs > 0 can only come from a non-null node here.
        return sqrt(node!!.optDouble("sq", 0.0) / durMs)
    }

    private fun periodAxisJson(
        node: JSONObject?,
        avg: Double?,
        decimals: Int,
    ): Any {
        if (node == null || avg == null) return JSONObject.NULL
        return JSONObject().apply {
            put("avg", round(avg, decimals))
            put("max", round(node.optDouble("max", 0.0), decimals))
            put("peak", round(node.optDouble("peak", 0.0), decimals))
        }
    }

    private fun round(
        value: Double,
        decimals: Int,
    ): Double {
        // Any decimals other than 1 rounds to two places.
        val scale = if (decimals == 1) 10.0 else 100.0
        return (value * scale).roundToLong() / scale
    }

    /**
     * This creates and attaches a missing child, so later puts land in the parent.
     */
    private fun sub(
        parent: JSONObject,
        key: String,
    ): JSONObject = parent.optJSONObject(key) ?: JSONObject().also { parent.put(key, it) }

    /**
      * Last quiet gravity vector (mean accelerometer reading) in device
      * coordinates. Null before the first quiet window.
      */
    @Volatile
    var gravity: DoubleArray? = null
        private set

    /** Wall-clock time at which [gravity] was taken. */
    @Volatile
    var gravityAtMs: Long = 0L
        private set
}
