package com.tallevo.android.smart

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartDecisionTest {

    private val settings = SmartSettings.parse("enabled", "person,car", null, blurFaces = "enabled")

    /** A trigger whose proof marks the 40×30 cells of [xs]×[ys] as changed. */
    private fun trigger(xs: IntRange, ys: IntRange) = JSONObject().put("proof", JSONObject()
        .put("width", 40).put("height", 30).put("rotation", 0)
        .put("positivePixels", JSONArray(ys.flatMap { y -> xs.map { x -> y * 40 + x } })))

    @Test
    fun handMadeDetectionsGiveTheDecisionBlock() {
        // Change in the lower-left of a 4000×3000 photo; a person there, a car far off.
        val geometry = TriggerGeometry.of(trigger(2..5, 20..27))!!
        assertNull(SmartDecision.precheck(settings, geometry, 9.0))
        val (cellW, cellH) = geometry.cell(4000, 3000)
        val detections = listOf(
            0 to (0.8f to Box(250.0, 2000.0, 500.0, 2700.0)),
            2 to (0.9f to Box(3000.0, 200.0, 3800.0, 700.0)),
        )
        val relevant = SmartDecision.relevant(detections, geometry.cells(4000, 3000), cellW, cellH, SmartDecision.minConfidence(false))
        assertEquals(listOf(0), relevant.map { it.first })
        val objects = relevant.map { (cls, hit) ->
            SmartObject(cls, hit.first, hit.second.scaled(1.0 / 4000, 1.0 / 3000), selected = cls in settings.cocoClasses)
        }
        val (transmit, reason) = SmartDecision.decide(objects, null, settings)
        val block = SmartDecision.toJson(
            SmartDecision.Outcome(transmit, reason, objects, coverage = geometry.coverage,
                heads = FaceBlur.heads(listOf(relevant[0].second.second), 4000, 3000)),
            settings, null, emptyMap())
        assertTrue(block.getBoolean("transmit"))
        assertEquals("person", block.getString("reason"))
        // The head boxes written for the blur pass are read back for the mosaic.
        assertEquals(1, FaceBlur.heads(block).size)
    }

    @Test
    fun aChangeOverHalfTheViewIsGlobal() {
        val outcome = SmartDecision.precheck(settings, TriggerGeometry.of(trigger(0..39, 0..15)), 9.0)!!
        assertEquals("globalChange", outcome.reason)
        assertTrue(outcome.transmit)
        assertEquals("noProof", SmartDecision.precheck(settings, TriggerGeometry.of(JSONObject()), 9.0)!!.reason)
    }

    @Test
    fun mosaicPaintsACopyOfAnImmutablePhoto() {
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false)
        val blurred = PlateBlur.apply(photo, listOf(Box(0.1, 0.1, 0.4, 0.3)))
        assertNotSame(photo, blurred)
        assertTrue(blurred.isMutable)
        assertEquals(400, blurred.width)
        assertEquals(300, blurred.height)
    }

    @Test
    fun sceneDepthLearnsPeopleAndSurvivesItsJson() {
        val depth = SceneDepth.empty()
        // People look taller the lower their feet stand: height = 0.5 × (footY − 0.3).
        for (i in 0 until 12) {
            val y = 0.4 + i * 0.05
            depth.observe(0.2 + (i % 4) * 0.2, y, 0.5 * (y - 0.3), 1_000L + i)
        }
        val ground = depth.ground()!!
        assertEquals(0.5, ground.k, 1e-6)
        assertEquals(0.3, ground.horizon, 1e-6)
        val estimate = depth.expected(0.5, 0.8)!!
        assertEquals(0.25, estimate.height, 1e-6)
        val weights = depth.zoneWeights()!!
        // Far (middle row) zones get a lower threshold than near (bottom row) ones.
        assertTrue(weights[4] < weights[8])
        val copy = SceneDepth.fromJson(JSONObject(depth.toJson().toString()))
        assertEquals(12, copy.people)
        assertEquals(depth.learnedTiles, copy.learnedTiles)
        copy.prune(1_000L + 15 * 86_400_000L)
        assertEquals(0, copy.people)
        assertFalse(SceneDepth.teaches(0.9f, Box(10.0, 10.0, 20.0, 30.0), Box(0.0, 0.0, 100.0, 100.0), 3000, false))
    }

    @Test
    fun trackDossierTravelsInsideTheJpeg() {
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())
        val dossier = ByteArray(150_000) { (it % 251).toByte() }
        val spliced = TrackDossier.embed(jpeg, dossier)
        assertTrue(TrackDossier.extract(spliced)!!.contentEquals(dossier))
        assertNull(TrackDossier.extract(jpeg))
    }

    @Test
    fun heldPhotoWaitsThenLeavesWithTheBurstVerdict() {
        val held = SmartHold.awaitingBlock(JSONObject().put("transmit", true).put("reason", "person"), 1)
        assertEquals("awaitingMovement", held.getString("reason"))
        val event = SmartHold.Event(firstAtMs = 0L, burstCount = 3).apply { watchDeadlineMs = 5_000L }
        assertEquals(SmartHold.Fate.WAIT, SmartHold.fate(event, 1_000L, 1_000L))
        // The burst is judged still: the photo is withheld under that verdict.
        event.decided = SmartHold.Decided("still", JSONObject().put("verdict", "still"))
        val fate = SmartHold.fate(event, 2_000L, 2_000L)
        assertEquals(SmartHold.Fate.WITHHOLD, fate)
        val settled = SmartHold.settle(held, event, fate)
        assertFalse(settled.getBoolean("transmit"))
        assertEquals("still", settled.getString("reason"))
    }
}
