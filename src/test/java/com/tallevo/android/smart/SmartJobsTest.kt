package com.tallevo.android.smart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.tallevo.stubs.phone.MediaStoreStandIn
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.CaptureGrammar
import com.tallevo.android.motion.TrackWatch
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.repository.ImageRepository.Companion.StorageType
import com.tallevo.android.service.PhotoPipeline
import com.tallevo.android.stats.Bx5StatsBuilder
import com.tallevo.android.util.ConfDocument
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.MasterLogger
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
import org.robolectric.annotation.GraphicsMode

/** Issue 11: smart detection through the photo pipeline, the held photos, the track watch, the scan, the mosaics and the depth. */
@RunWith(RobolectricTestRunner::class)
class SmartJobsTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        listOf(CommandManager::class.java, ConfManager::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }

    private fun conf(vararg values: Pair<String, String>) {
        ConfManager.getInstance(app).setAll(mapOf(*values)); shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logs(event: String) = MasterLogger.getRecentLogs(3000).lines().filter { "event=$event" in it }

    /** A slow trigger whose proof marks the lower-left cells of the 40×30 grid. */
    private fun trigger(eventId: String, burstCount: Int = 1) = JSONObject().put("eventId", eventId).put("reactivity", "slow")
        .put("camera", "wide").put("rotation", 0).put("burstCount", burstCount).put("ev100", 10.0)
        .put("proof", JSONObject().put("width", 40).put("height", 30).put("rotation", 0)
            .put("positivePixels", JSONArray((20..27).flatMap { y -> (2..5).map { x -> y * 40 + x } })))

    private fun photo(name: String, post: CaptureGrammar.PostAction, source: CommandSource, trigger: JSONObject?, index: Int = 1, total: Int = 1): PhotoPipeline.Photo {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return PhotoPipeline.Photo(out.toByteArray(), name, System.currentTimeMillis(), post, CaptureGrammar.SizeOption.Exact(64, 48),
            null, "BACK", source, "capture image", trigger?.toString(), index, total)
    }

    @Test
    fun aMotionPhotoGetsTheDetectorFallbackDecisionInThePipeline() = runBlocking {
        conf("smart_detection" to "enabled", "smart_classes" to "person")
        val outcome = PhotoPipeline.deliver(app, photo("TALLEVO_M.jpg", CaptureGrammar.PostAction.Keep, CommandSource.MOTION, trigger("ev-1")))
        assertTrue(outcome.error, outcome.delivered)
        // No TFLite runtime here: the code's own fallback transmits with reason error.
        val decision = logs("smart_decision").last { "eventId=ev-1" in it }
        assertTrue(decision, "transmit=true" in decision && "reason=error" in decision)
        assertEquals(listOf("TALLEVO_M.jpg"), ImageRepository.getInstance(app).listPhotos(StorageType.KEEP).map { it.filename })
    }

    @Test
    fun heldBurstPhotosLeaveOnceTheBurstIsJudged() = runBlocking {
        conf("smart_detection" to "enabled", "smart_classes" to "person", "smart_motion" to "annotate")
        val first = PhotoPipeline.deliver(app, photo("TALLEVO_H1.jpg", CaptureGrammar.PostAction.Keep, CommandSource.MOTION, trigger("ev-2", 2), 1, 2))
        assertFalse(first.delivered)
        assertTrue(SmartHold.awaiting(first.held))
        // The second photo completes the burst: its movement is judged and it leaves, and the first one after it.
        assertTrue(PhotoPipeline.deliver(app, photo("TALLEVO_H2.jpg", CaptureGrammar.PostAction.Keep, CommandSource.MOTION, trigger("ev-2", 2), 2, 2)).delivered)
        assertTrue(logs("smart_track_verdict").any { "eventId=ev-2" in it })
        assertTrue(PhotoPipeline.deliver(app, photo("TALLEVO_H1.jpg", CaptureGrammar.PostAction.Keep, CommandSource.MOTION, trigger("ev-2", 2), 1, 2), held = first.held).delivered)
        assertEquals(2, ImageRepository.getInstance(app).listPhotos(StorageType.KEEP).size)
        // On hand-made detections, a person crossing the view moves; one standing still does not.
        fun person(t: Int, dx: Double) = SmartPath.Sample(t * 400L, listOf(SmartObject(0, 0.9f, Box(0.1 + dx * t, 0.5, 0.2 + dx * t, 0.9), selected = true)))
        val walking = SmartPath.judge((0..3).map { person(it, 0.15) }, null, 4.0 / 3)
        assertEquals(SmartPath.MOVED, walking.verdict)
        assertEquals(SmartPath.MOVED, SmartPath.block(walking, 1200L, "burst", 4, 4, null).getString("verdict"))
        assertFalse(SmartPath.judge((0..3).map { person(it, 0.0) }, null, 4.0 / 3).moved)
    }

    @Test
    fun aTrackWatchEndsTheEventsWaitWithItsAnalysis() {
        conf("smart_detection" to "enabled", "smart_classes" to "person", "smart_motion" to "require")
        val settings = SmartDetect.settings(app)
        val now = System.currentTimeMillis()
        SmartDetect.watchStarted("ev-3", now, 1, TrackAnalysis.deadline(now, settings.tracking.watch))
        val held = SmartHold.awaitingBlock(JSONObject().put("transmit", true).put("reason", "error"), 1)
        assertEquals(SmartHold.Fate.WAIT, SmartDetect.settleHeld("ev-3", held, 0L).first)
        // The stream ends the watch before any picture was kept: the analysis fails and the photo leaves on its own decision.
        val watch = TrackWatch<TrackCrop>(settings.tracking.watch).apply { interrupt() }
        TrackAnalysis.submit(app, "ev-3", watch, settings, false, trigger("ev-3"))
        var settled = SmartDetect.settleHeld("ev-3", held, 0L)
        for (i in 0 until 100) { if (settled.first != SmartHold.Fate.WAIT) break; Thread.sleep(50); settled = SmartDetect.settleHeld("ev-3", held, 0L) }
        assertEquals(SmartHold.Fate.OWN, settled.first)
        assertTrue(settled.second!!.getBoolean("transmit"))
        assertTrue(logs("smart_track_watch").any { "eventId=ev-3" in it && "ended=interrupted" in it })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theScanOfAStoredPhotoAndTheMosaics() = runBlocking {
        // Face blurring scans every photo; without a detector the scan falls back and the unblurred photo is only kept.
        conf("smart_blur_faces" to "enabled")
        assertTrue(PhotoPipeline.deliver(app, photo("TALLEVO_P.jpg", CaptureGrammar.PostAction.Pending, CommandSource.SMS, null)).delivered)
        assertTrue(logs("smart_scan").isNotEmpty())
        assertEquals(listOf("TALLEVO_P.jpg"), ImageRepository.getInstance(app).listPhotos(StorageType.KEEP).map { it.filename })
        // The mosaics turn one-pixel stripes grey inside the head oval and the plate band, and leave the rest.
        val stripes = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 100) for (y in 0 until 100) setPixel(x, y, if (x % 2 == 0) Color.BLACK else Color.WHITE)
        }
        fun grey(b: Bitmap, x: Int, y: Int) = Color.red(b.getPixel(x, y)) in 40..215
        val face = FaceBlur.apply(stripes.copy(Bitmap.Config.ARGB_8888, true), listOf(Box(0.3, 0.3, 0.7, 0.7)))
        assertTrue(grey(face, 50, 50))
        assertFalse(grey(face, 31, 31) || grey(face, 5, 5))
        val plate = PlateBlur.apply(stripes, listOf(Box(0.1, 0.6, 0.9, 0.8)))
        assertTrue(grey(plate, 50, 70) && grey(plate, 12, 62))
        assertFalse(grey(plate, 50, 20))
    }

    private fun run(text: String): Command.Result {
        val seen = LinkedBlockingQueue<Command.Result>()
        CommandManager.getInstance(app).addListener(object : CommandManager.CommandListener {
            override fun onCommandExecuted(command: Command, result: Command.Result, metadata: CommandMetadata) { seen.add(result) }
        })
        CommandManager.getInstance(app).submit(text, CommandMetadata(CommandSource.LOCAL))
        return seen.poll(20, TimeUnit.SECONDS)!!
    }

    @Test
    fun learnedDepthShowsInStatisticsAndConfAndResetDepthForgetsIt() {
        conf("smart_detection" to "enabled", "smart_motion" to "annotate")
        val depth = SceneDepth.empty().apply { learnedUnder = SceneDepthStore.learnedUnder(app) }
        val now = System.currentTimeMillis()
        for (i in 0 until 12) { val y = 0.4 + i * 0.05; depth.observe(0.2 + (i % 4) * 0.2, y, 0.5 * (y - 0.3), now + i) }
        SceneDepthStore.save(app, "wide|0|", depth)
        val report = Bx5StatsBuilder.buildInstant(app).getJSONObject("stats").getJSONObject("instantReport")
        assertEquals(12, report.getJSONObject("scene").getJSONArray("maps").getJSONObject(0).getInt("people"))
        assertEquals("annotate", report.getJSONObject("track").getString("mode"))
        assertTrue("\"learned\"" in ConfDocument.build(app, "test").toString())
        assertEquals(Command.Result.SUCCESS, run("reset depth"))
        val scene = Bx5StatsBuilder.buildInstant(app).getJSONObject("stats").getJSONObject("instantReport").getJSONObject("scene")
        assertEquals(0, scene.getJSONArray("maps").length())
        assertEquals("command", scene.getJSONObject("lastReset").getString("reason"))
        // Track tuning is validated before it is stored.
        assertEquals(Command.Result.FAILURE, run("set conf smart_track_tuning = bogus"))
        assertEquals("default", ConfManager.getInstance(app)["smart_track_tuning"] ?: "default")
    }
}
