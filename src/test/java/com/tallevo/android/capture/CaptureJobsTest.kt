package com.tallevo.android.capture

import com.tallevo.android.runMainLooperUntil
import com.tallevo.android.bindCommandAndConfSingletons
import com.tallevo.stubs.phone.MediaStoreStandIn
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.CaptureCommand
import com.tallevo.android.motion.MotionConfig
import com.tallevo.android.motion.MotionController
import com.tallevo.android.motion.MotionTestCommand
import com.tallevo.android.repository.VideoRepository
import com.tallevo.android.service.CameraService
import com.tallevo.android.service.CaptureForegroundService
import com.tallevo.android.util.CameraRecoveryManager
import com.tallevo.android.util.ConfManager
import java.io.FileOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Capture lines given as text reach CameraService with the settings they ask for. CameraX gives no
 * frame under Robolectric (the host has no camera), so each ends in the camera's stated failure.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TallevoApplication::class)
class CaptureJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun bindManagerToThisApplication() {
        bindCommandAndConfSingletons()
    }

    private fun waitFor(what: String, done: () -> Boolean) = runMainLooperUntil(45, what, done)

    private fun run(line: String): Pair<Command?, Command.Result> {
        var result: Command.Result? = null
        val command = CommandManager.getInstance(app).submit(line, CommandMetadata(CommandSource.SMS)) { result = it }
        waitFor(line) { result != null }
        return command to result!!
    }

    /** The app log line of [event] (MasterLogger writes "event=… | op=… | key=value …"). */
    private fun logged(event: String): String =
        ShadowLog.getLogs().map { it.msg }.lastOrNull { "event=$event |" in it } ?: error("no $event in the log")

    private fun refusal(line: String) = (run(line).first as CaptureCommand).resultData["reason"]

    @Test
    fun imageLineReachesTheCameraWithItsSettings() {
        val line = "capture image camera front size S expo manual iso 400 shutter 20ms wb daylight nr off edge high focus infinity send"
        assertEquals(Command.Result.FAILURE, run(line).second)
        val asked = logged("convert_to_capture_settings")
        for (setting in listOf("resolution_mpx=1.2", "iso=400", "exposure_time_ns=20000000", "focus_mode=INFINITY",
                "noise_reduction=OFF", "edge_mode=HIGH_QUALITY", "wb=DAYLIGHT")) {
            assertTrue(asked, setting in asked)
        }
        assertTrue(logged("capture_failed"), "error=" in logged("capture_failed"))
    }

    @Test
    fun burstOpensOneHeldSessionAndReleasesTheCameraOnItsFailure() {
        assertEquals("count wants a number of photos, at least 1 (got '0')", refusal("capture burst count 0"))
        assertEquals(Command.Result.FAILURE, run("capture burst count 3 interval 2s camera front pending").second)
        val start = logged("burst_start")
        assertTrue(start, "count=3" in start && "interval_ms=2000" in start)
        assertTrue("error=" in logged("burst_camera_unavailable"))
        // The exclusive session's hold ended with the failed open: a motion sample gets the camera.
        assertEquals(1, runBlocking { CameraService.getInstance(app).withMotionCameraLock { 1 } })
    }

    @Test
    fun videoIsRefusedOrFailsOnTheHostAndItsFileIsPublishedOrDiscarded() {
        assertEquals("duration above 10 min", refusal("capture video duration 20m"))
        // The host lists no camera to record from.
        assertEquals(Command.Result.FAILURE, run("capture video duration 5s camera front keep").second)
        assertTrue("error=" in logged("video_recording_failed"))

        // The repository steps recordVideo takes around the recorder: create, write, publish or discard.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val videos = VideoRepository.getInstance(app)
        val kept = videos.create("TALLEVO_V1.mp4")!!
        FileOutputStream(kept.descriptor.fileDescriptor).write(ByteArray(64))
        val dropped = videos.create("TALLEVO_V2.mp4")!!
        assertEquals(emptyList<String>(), videos.list().map { it.filename })   // hidden while recording
        assertTrue(videos.publish(kept))
        videos.discard(dropped)
        assertEquals(listOf("TALLEVO_V1.mp4"), videos.list().map { it.filename })
    }

    @Test
    fun confirmedMotionTriggerStartsItsCaptureWithTheDetectionExposure() {
        ConfManager.getInstance(app).set("mission", "detection")
        ConfManager.getInstance(app).set("motion_confirm", "1")
        MotionController.prefs(app).edit().putBoolean("armed", true).commit()
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        // A periodic sample that saw motion, metered at ISO 321 and 5 ms.
        val sample = MotionTestCommand(MotionConfig.now(app), automatic = true).apply {
            resultData = mapOf("verdict" to "MOTION", "motionCode" to 1)
            resultJson = JSONObject().put("exposure", JSONObject().put("iso", 321).put("exposureNs", 5_000_000L).put("ev100", 9.0))
        }
        val generation = MotionController::class.java.getDeclaredField("generation").apply { isAccessible = true }.get(MotionController) as Long
        MotionController.completed(app, sample, Command.Result.SUCCESS, generation, System.currentTimeMillis())

        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == CaptureForegroundService::class.java.name }
        val service = Robolectric.buildService(CaptureForegroundService::class.java, started).create().startCommand(0, 1).get()
        waitFor("capture service stops") { shadowOf(service).isStoppedBySelf }
        // Still the current generation, so the capture goes on, with the exposure the detection measured.
        val asked = logged("convert_to_capture_settings")
        assertTrue(asked, "iso=321" in asked && "exposure_time_ns=5000000" in asked)
        assertTrue(logged("capture_service_done"), "source=MOTION | result=FAILURE" in logged("capture_service_done"))
    }

    @Test
    fun periodicSampleRunsInTheCaptureServiceAndWaitsOutACameraRecovery() {
        val recovery = CameraRecoveryManager.getInstance(app)
        val timeouts = recovery.getTimeoutCount()
        recovery.recordMotionTimeout()
        assertTrue(recovery.isMotionRecoveryPending)

        var result: Command.Result? = null
        val sample = MotionTestCommand(automatic = true).apply { onComplete = { result = it } }
        sample.dispatch(app, CommandMetadata(CommandSource.SYSTEM))
        val started = shadowOf(app).nextStartedService
        assertEquals(MotionTestCommand.ACTION, started.action)
        val service = Robolectric.buildService(CaptureForegroundService::class.java, started).create().startCommand(0, 1).get()
        waitFor("motion sample completes") { result != null }
        assertEquals(Command.Result.FAILURE, result)
        assertEquals("cameraRecoveryBusy", sample.resultData["reason"])
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Step 1 of the ladder: the camera is released, and after its 10 s cool-down sampling may resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue("status=success" in logged("camera_unbound"))
        assertFalse(recovery.isMotionRecoveryPending)
        assertEquals(timeouts + 1, recovery.getTimeoutCount())
    }
}
