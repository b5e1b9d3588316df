package com.tallevo.android.motion

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.tallevo.android.smart.TriggerGeometry
import java.io.File
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotionDetectionTest {

    /** A 40×30 frame of [base] with the cells of the upright 10×10 block at ([x0], [y0]) set to [value]. */
    private fun frame(base: Int, x0: Int = -1, y0: Int = -1, value: Int = base) = MotionFrame(ByteArray(MotionFrame.PIXELS) { i ->
        val x = i % MotionFrame.WIDTH; val y = i / MotionFrame.WIDTH
        (if (x in x0 until x0 + 10 && y in y0 until y0 + 10) value else base).toByte()
    })

    @Test
    fun sampleDecisionAndItsProofLocateTheChange() {
        // A lasting change in zone 0 (top-left 10×10 cells) against a flat reference.
        val changed = frame(100, 0, 0, 200)
        val d = MotionDecision.decide(frame(100), listOf(changed, changed, changed), MotionParams())
        assertEquals(MotionDecision.Verdict.CHANGE, d.verdict)
        assertEquals(1, d.motionCode)
        assertEquals(100, d.positivePixels.size)
        val proof = MotionEvidence.build(d, listOf(changed, changed, changed), 0)
        val geometry = TriggerGeometry.of(JSONObject().put("proof", proof))!!
        // On a 4000×3000 photo the changed block is the top-left quarter of a third.
        val extent = geometry.extent(4000, 3000)!!
        assertEquals(0.0, extent.left, 1e-6)
        assertEquals(1000.0, extent.right, 1e-6)
        assertEquals(1000.0, extent.bottom, 1e-6)
        assertFalse(geometry.isGlobalChange())
    }

    @Test
    fun archiveFrameViewIsAPng() {
        val c: Context = RuntimeEnvironment.getApplication()
        val archive = MotionArchive.at(File(c.filesDir, "motion_test"))
        val f = frame(50)
        archive.write(1_700_000_000_000L, JSONObject().put("motionCode", 1).put("score", 12), f, f, f)
        val png = archive.latestFrame()!!.png
        assertEquals(listOf(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A), png.take(8).map { it.toInt() and 0xff })
        assertEquals("IHDR", String(png, 12, 4, Charsets.US_ASCII))
        // Three 160 px panels side by side, 120 px high, 8-bit RGB.
        assertEquals(480, java.nio.ByteBuffer.wrap(png, 16, 4).int)
        assertEquals(2, png[25].toInt())
    }

    @Test
    fun failuresSuspendFromTheThirdOnAndBusyIsNoFailure() {
        var s = MotionFailurePolicy.State(0, 0L)
        s = MotionFailurePolicy.observe(s, "cameraBusy", 1_000L)
        assertEquals(0, s.failures)
        s = MotionFailurePolicy.observe(s, "noFrame", 1_000L)
        s = MotionFailurePolicy.observe(s, "noFrame", 1_000L)
        assertEquals(0L, s.suspendedUntil)
        s = MotionFailurePolicy.observe(s, "cameraError", 1_000L)
        assertEquals(61_000L, s.suspendedUntil)
        s = MotionFailurePolicy.observe(s, "cameraError", 2_000L)
        assertEquals(122_000L, s.suspendedUntil)
    }

    @Test
    fun nightWindowWrapsMidnightAndAutoHoldsWithHysteresis() {
        val scheduled = MotionParams(dayNight = "schedule", nightFrom = "20:00", nightTo = "07:00")
        assertTrue(DayNight.isNight(scheduled, null, now = LocalTime.of(23, 0)))
        assertTrue(DayNight.isNight(scheduled, null, now = LocalTime.of(6, 59)))
        assertFalse(DayNight.isNight(scheduled, null, now = LocalTime.of(12, 0)))
        val auto = MotionParams(dayNight = "auto")
        assertTrue(DayNight.isNight(auto, 2.0))
        assertFalse(DayNight.isNight(auto, 3.5))
        assertTrue(DayNight.isNight(auto, 3.5, lastNightSet = true))
        assertFalse(DayNight.isNight(MotionParams(dayNight = "day"), -5.0))
    }

    @Test
    fun onEdgeWinsATieInTheSchedule() {
        val now = ZonedDateTime.of(2026, 3, 2, 12, 0, 0, 0, ZoneId.of("UTC"))
        val edge = MotionSchedule.lastEdge("0 8 * * * motion off\n0 8 * * * motion on", now)!!
        assertTrue(edge.armed)
    }

    @Test
    fun zonesOfAnotherRotationOrStreamAreStale() {
        val zones = MotionRegions.parse(JSONObject().put("version", 1).put("revision", 1).put("camera", "default")
            .put("rotation", 180).put("geometry", "instant-v1:0:4000x3000:full")
            .put("zones", org.json.JSONArray().put(JSONObject().put("id", "a").put("kind", "include")
                .put("points", org.json.JSONArray("[[0.1,0.1],[0.9,0.1],[0.9,0.9],[0.1,0.9]]")))).toString())!!
        val instant = MotionParams(mode = "instant")
        assertEquals("rotation", MotionZoneReset.mismatch(zones, instant, 90) { _, _ -> null })
        assertNull(MotionZoneReset.mismatch(zones, instant, 180) { _, _ -> "instant-v1:0:4000x3000:full" })
        assertEquals("streamGeometry", MotionZoneReset.mismatch(zones, instant, 180) { _, _ -> "instant-v1:1:4000x3000:full" })
    }

    @Test
    fun setZonesCommandBuildsAZoneDocument() {
        val parsed = ZoneCommand.parse("set zones default 100,100 900,100 900,900 100,900")
        val zones = MotionRegions.parse(ZoneCommand.document(parsed, 180, 3))!!
        assertEquals("default", zones.camera)
        assertEquals(180, zones.rotation)
        assertEquals(3, zones.revision)
        assertEquals(1, zones.polygons.size)
        assertTrue(ZoneCommand.parse("set zones none").clears)
    }

    @Test
    fun hourlySummaryCountsTimePerStateAndAnalyses() {
        var now = 0L
        val activity = MotionActivity { now }
        activity.observe("ARMED", "sampling")
        now = 90_000L
        activity.countAnalysis()
        assertEquals("ARMED/ready", activity.observe("COOLDOWN", "cooldown")!!.from)
        now = 120_000L
        val summary = activity.summary()
        assertEquals("ARMED/ready=90s,COOLDOWN/cooldown=30s", MotionActivity.format(summary.timeInStateMs))
        assertEquals(1L, summary.analyses)
    }
}
