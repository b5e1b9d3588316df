package com.tallevo.android.motion

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import com.tallevo.stubs.phone.MediaStoreStandIn
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.service.CaptureForegroundService
import com.tallevo.android.service.TallevoService
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.stats.Bx5StatsBuilder
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.CronScheduler
import com.tallevo.android.util.MasterLogger
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 10: the motion jobs through the program's own joins (service start, alarm, capture service, commands, API). */
@RunWith(RobolectricTestRunner::class)
class MotionJobsTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    /** Robolectric makes a new Application per test while the singletons keep the first one: start them afresh. */
    @Before
    fun resetSingletons() {
        listOf(CommandManager::class.java, ConfManager::class.java, CronScheduler::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        mapOf("initialized" to false, "sampling" to false, "currentRequest" to null, "nextAt" to 0L, "suspendedUntil" to 0L,
            "failures" to 0, "last" to null, "lastParams" to null, "positives" to 0, "state" to "DISARMED", "reason" to "disarmed")
            .forEach { (name, value) -> MotionController::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }
        (MotionTestCommand::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as AtomicReference<*>).set(null)
        Bx5DailyAggregator.init(app)
        battery(80)
    }

    /** The phone's battery as the system broadcasts it (sticky); the box charges it while on power. */
    private fun battery(level: Int, charging: Boolean = true) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(android.os.BatteryManager.EXTRA_LEVEL, level).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
        .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, if (charging) android.os.BatteryManager.BATTERY_PLUGGED_AC else 0)
        .putExtra(android.os.BatteryManager.EXTRA_STATUS, if (charging) android.os.BatteryManager.BATTERY_STATUS_CHARGING
            else android.os.BatteryManager.BATTERY_STATUS_DISCHARGING))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun conf(vararg values: Pair<String, String>) { ConfManager.getInstance(app).setAll(mapOf(*values)); idle() }

    private fun status() = MotionController.status(app)

    private fun state() = status().let { it.getString("state") + "/" + it.getString("reason") }

    /** Submits [text] as a command and waits for its result. */
    private fun run(text: String, source: CommandSource = CommandSource.LOCAL, pump: () -> Unit = {}): Pair<Command, Command.Result> {
        val seen = LinkedBlockingQueue<Pair<Command, Command.Result>>()
        CommandManager.getInstance(app).addListener(object : CommandManager.CommandListener {
            override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) { seen.add(command to result) }
        })
        CommandManager.getInstance(app).submit(text, CommandMetadata(source))
        var got: Pair<Command, Command.Result>? = null
        for (i in 0 until 300) { idle(); pump(); got = seen.poll(100, TimeUnit.MILLISECONDS); if (got != null) break }
        return got!!
    }

    /** The motion alarm's intent, as the alarm clock would deliver it. */
    private fun motionAlarm(): Intent? {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        return alarms.mapNotNull { shadowOf(it.operation).savedIntent }.lastOrNull { it.action == "com.tallevo.android.MOTION_TICK" }
    }

    /** Starts every service intent the app started for [cls] and runs its work to the end. */
    private fun <T : android.app.Service> runStarted(cls: Class<T>, until: () -> Boolean) {
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .filter { it.component?.className == cls.name }.toList()
            .forEachIndexed { i, intent -> Robolectric.buildService(cls, intent).create().startCommand(0, i + 1) }
        for (i in 0 until 300) { idle(); if (until()) return; Thread.sleep(50) }
    }

    private fun logs() = MasterLogger.getRecentLogs(2000)

    @Test
    fun serviceStartBroadcastsCommandsCrontabAndConfDriveTheStateMachine() {
        Robolectric.buildService(TallevoService::class.java, Intent(app, TallevoService::class.java)).create().startCommand(0, 1)
        idle()
        // The service start initialises the controller, which evaluates once: no detection mission, not armed.
        assertEquals("DISARMED/disabledOrDisarmed", state())
        conf("mission" to "detection")
        assertEquals(Command.Result.SUCCESS, run("motion on").second)
        assertEquals("ARMED/ready", state())
        assertNotNull(motionAlarm())
        // Off power, the box protects its battery: the broadcast suspends detection, and power back arms it again.
        battery(80, charging = false); idle()
        assertEquals("SUSPENDED/battery_protection", state())
        battery(80); idle()
        assertEquals("ARMED/ready", state())
        // A conf change re-evaluates: under a lower quota than today's triggers, it waits for the quota.
        MotionController.prefs(app).edit().putInt("triggers", 45).apply()
        conf("motion_daily_quota" to "40")
        assertEquals("dailyQuota", status().getString("reason"))
        // A crontab off edge overrides the last order.
        CronManager(app).saveCrontab("* * * * * motion off"); idle()
        assertEquals("DISARMED", status().getString("state"))
        assertFalse(status().getBoolean("armed"))
    }

    @Test
    fun anAlarmTickSamplesThroughTheCaptureServiceAndATriggerStartsAPermittedCapture() {
        conf("mission" to "detection", "motion_confirm" to "1")
        MotionController.arm(app, true); idle()
        // The alarm reaches MotionAlarmReceiver, whose tick dispatches the sample to the capture service.
        app.sendBroadcast(motionAlarm()!!); idle()
        assertTrue(MotionTestCommand.isPending())
        runStarted(CaptureForegroundService::class.java) { !MotionTestCommand.isPending() }
        // No camera on this host: the sample ends in its stated failure, archived with its reason and counted.
        assertEquals(1, status().getInt("cameraFailures"))
        val archived = JSONObject(File(app.filesDir, "motion").listFiles()!!.single { it.name.endsWith(".json") }.readText())
        assertEquals("FAILED", archived.getString("status"))
        assertEquals("cameraUnavailable", archived.getString("reason"))
        // The next sample's decision is made by hand where the camera would give it: a change.
        app.sendBroadcast(motionAlarm()!!); idle()
        val request = MotionTestCommand.claim(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.getStringExtra("motion_request_id")!!)!!
        request.resultData = mapOf("verdict" to "CHANGE", "motionCode" to 1, "score" to 40)
        request.resultJson = JSONObject().put("exposure", JSONObject().put("ev100", 10.0))
        request.complete(app, Command.Result.SUCCESS)
        assertEquals(1, status().getJSONObject("today").getInt("triggers"))
        // The trigger is counted and detection cools down before the next sample.
        assertEquals("COOLDOWN/cooldown", state())
        val capture = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("slow", JSONObject(capture.getStringExtra("motion_trigger")!!).getString("reactivity"))
        // The capture service hands the motion extras to CaptureCommand, which asks permitsCapture.
        assertTrue(MotionController.permitsCapture(app, capture.getLongExtra("motion_generation", -1)))
        Robolectric.buildService(CaptureForegroundService::class.java, capture).create().startCommand(0, 1)
        for (i in 0 until 100) { idle(); if ("capture_service_done" in logs()) break; Thread.sleep(50) }
        assertFalse(logs().lines().last { "capture_service_done" in it }.contains("result=CANCELLED"))
        // Disarmed, the same capture is refused as belonging to an older generation.
        MotionController.arm(app, false)
        assertFalse(MotionController.permitsCapture(app, capture.getLongExtra("motion_generation", -1)))
    }

    /** A 40×30 frame of [base] with the 10×10 block at ([x0], [y0]) set to [value]. */
    private fun frame(base: Int, x0: Int = -1, y0: Int = -1, value: Int = base) = MotionFrame(ByteArray(MotionFrame.PIXELS) { i ->
        val x = i % MotionFrame.WIDTH; val y = i / MotionFrame.WIDTH
        (if (x in x0 until x0 + 10 && y in y0 until y0 + 10) value else base).toByte()
    })

    @Test
    fun instantModeStartsTheStreamAndSavesTheTriggerPhotoToTheOutbox() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        conf("mission" to "detection", "motion_mode" to "instant", "motion_confirm" to "1")
        MotionController.arm(app, true); idle()
        // The stream's service starts; without a camera its lease reports the stated failure to the controller.
        runStarted(InstantMotionService::class.java) { status().getString("state") == "SUSPENDED" }
        assertEquals("SUSPENDED/instantCameraFailed", state())
        assertEquals("stopped", InstantMotionService.streamState())
        // A frame decision made by hand, as the stream would report it, confirms an instant trigger.
        val p = MotionController.lastParams!!
        val changed = frame(100, 0, 0, 200)
        val decision = MotionDecision.decide(frame(100), listOf(changed, changed, changed), p)
        val ns = SystemClock.elapsedRealtimeNanos()
        val details = JSONObject().put("camera", p.cameraToken).put("rotation", 0).put("sceneEv100", 10.0)
            .put("exposure", JSONObject().put("ev100", 10.0)).put("sourceSensorNs", ns)
            .put("proof", MotionEvidence.build(decision, listOf(changed, changed, changed), 0))
        val trigger = MotionController.instantObservation(app, p, decision, details)!!
        assertEquals("instant", trigger.getString("reactivity"))
        assertEquals("TRIGGERED", status().getString("state"))
        // The service's save: JPEG with EXIF into the outbox, delivered to the gallery.
        val jpeg = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        runBlocking {
            InstantMotionService.instantSave(ns, app, { jpeg }, JSONObject(trigger.toString()).put("burstIndex", 0).put("sameSourceFrame", true),
                p, InstantCapturePlan("wide", "0", 12.0, 1, 500L, "keep"), CommandSource.MOTION, 0, 64, 48)
        }
        for (i in 0 until 100) { if (InstantPhotoStore.directory(app).list()!!.isEmpty()) break; Thread.sleep(50) }
        assertEquals(0, InstantPhotoStore.directory(app).list()!!.size)
        assertEquals(trigger.getString("eventId"), JSONObject(File(app.filesDir, "motion_instant_last.json").readText()).getString("eventId"))
        assertEquals(1, com.tallevo.android.repository.ImageRepository.getInstance(app)
            .listPhotos(com.tallevo.android.repository.ImageRepository.Companion.StorageType.KEEP).size)
        // The reference photo for zone drawing comes from a stream of its own: no camera here, so its stated failure.
        // (This host's camera manager refuses the id with a bare exception, which the sample reports as sampleFailed.)
        assertEquals(409 to "sampleFailed", served(NanoHTTPD.Method.POST, "reference-photo").let { it.first to JSONObject(it.second).getString("error") })
        // A stream asked for whose service never comes up is found lost by the supervising tick and abandoned.
        InstantMotionService.start(app)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
        app.sendBroadcast(motionAlarm()!!); idle()
        assertTrue(logs().lines().any { "motion_instant_stalled" in it && "why=startLost" in it })
    }

    @Test
    fun motionCommandsReportStatusDropTheReferenceAndSetZones() {
        conf("mission" to "detection")
        // motion test is dispatched to the capture service and reported once through the manager.
        val test = run("motion test") { runStarted(CaptureForegroundService::class.java) { true } }
        assertTrue(test.first is MotionTestCommand)
        assertEquals(Command.Result.FAILURE, test.second)
        val (status, result) = run("motion status")
        assertEquals(Command.Result.SUCCESS, result)
        assertEquals("DISARMED", JSONObject((status as MotionControlCommand).resultData["motion"] as String).getString("state"))
        assertEquals(Command.Result.SUCCESS, run("motion  ref").second)
        assertEquals(Command.Result.SUCCESS, run("set zones wide 100,100 900,100 900,900 100,900").second)
        val zones = MotionRegions.parse(ConfManager.getInstance(app)["motion_zones"]!!)!!
        assertEquals(1, zones.polygons.size)
        // The zones item of a set conf batch goes through the same command.
        assertEquals(Command.Result.SUCCESS, run("set conf 2 motion_period=30;zones none").second)
        assertEquals("", ConfManager.getInstance(app)["motion_zones"])
        assertEquals("30", ConfManager.getInstance(app)["motion_period"])
    }

    /** A local API request as NanoHTTPD would hand it to MotionApi. */
    private fun api(method: NanoHTTPD.Method, route: String, body: String? = null): Pair<Int, String>? {
        val session = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NanoHTTPD.IHTTPSession::class.java)) { _, m, args ->
            when (m.name) {
                "getUri" -> "/api/v1/motion/$route"
                "getMethod" -> method
                "parseBody" -> { @Suppress("UNCHECKED_CAST") (args[0] as MutableMap<String, String>)["postData"] = body ?: "{}"; null }
                else -> null
            }
        } as NanoHTTPD.IHTTPSession
        val response = MotionApi.handle(app, session) ?: return null
        return response.status.requestStatus to (response.data?.readBytes()?.toString(Charsets.UTF_8) ?: "")
    }

    /** A route whose answer waits for the capture service, which the main thread runs meanwhile. */
    private fun served(method: NanoHTTPD.Method, route: String): Pair<Int, String> {
        var answer: Pair<Int, String>? = null
        val caller = Thread { answer = api(method, route) }.apply { start() }
        while (caller.isAlive) { runStarted(CaptureForegroundService::class.java) { true }; Thread.sleep(20) }
        return answer!!
    }

    @Test
    fun motionApiAnswersItsRoutes() {
        conf("mission" to "detection")
        assertEquals(10, JSONObject(api(NanoHTTPD.Method.GET, "capabilities")!!.second).getInt("minimumPeriodSeconds"))
        assertTrue(JSONObject(api(NanoHTTPD.Method.POST, "arm")!!.second).getBoolean("armed"))
        assertEquals("ARMED", JSONObject(api(NanoHTTPD.Method.GET, "status")!!.second).getString("state"))
        val config = api(NanoHTTPD.Method.PUT, "config", """{"values":{"motion_period":"40"}}""")!!
        assertEquals(200, config.first)
        assertEquals("40", ConfManager.getInstance(app)["motion_period"])
        assertEquals(400, api(NanoHTTPD.Method.PUT, "config", """{"values":{"jpeg_quality":"40"}}""")!!.first)
        val crontab = JSONObject(api(NanoHTTPD.Method.GET, "schedule")!!.second).getString("crontab")
        val put = api(NanoHTTPD.Method.PUT, "schedule", JSONObject().put("lines", org.json.JSONArray().put("0 22 * * * motion off"))
            .put("expectedCrontab", crontab).toString())!!
        assertEquals(listOf("0 22 * * * motion off"), JSONObject(put.second).getJSONArray("lines").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals(200, api(NanoHTTPD.Method.PUT, "zones", """{"mask":15}""")!!.first)
        assertEquals(15, JSONObject(api(NanoHTTPD.Method.GET, "zones")!!.second).getInt("mask"))
        assertFalse(JSONObject(api(NanoHTTPD.Method.POST, "disarm")!!.second).getBoolean("armed"))
        // The frame view is LocalApiServer's: MotionApi leaves it.
        assertNull(api(NanoHTTPD.Method.GET, "frame"))
        // A test runs in the capture service and answers the sample's stated failure.
        val answer = served(NanoHTTPD.Method.POST, "test")
        assertEquals(409, answer.first)
        assertEquals("cameraUnavailable", JSONObject(answer.second).getString("reason"))
    }

    @Test
    fun statisticsCarryTheMotionStatusAndTheHourlyTickLogsIt() {
        conf("mission" to "detection")
        MotionController.arm(app, true); idle()
        assertEquals("ARMED", Bx5StatsBuilder.buildInstant(app).getJSONObject("stats").getJSONObject("instantReport").getJSONObject("motion").getString("state"))
        runBlocking { Bx5DailyAggregator.onHourlyTick(app) }
        assertTrue(logs().lines().any { "motion_hourly" in it && "ARMED" in it })
    }
}
