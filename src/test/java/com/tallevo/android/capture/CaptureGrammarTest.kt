package com.tallevo.android.capture

import com.tallevo.android.command.impl.BurstSpec
import com.tallevo.android.command.impl.CaptureGrammar
import com.tallevo.android.command.impl.CaptureGrammar.ExposureConfig
import com.tallevo.android.command.impl.CaptureGrammar.Parsed
import com.tallevo.android.command.impl.CaptureGrammar.PostAction
import com.tallevo.android.command.impl.CaptureGrammar.SizeOption
import com.tallevo.android.command.impl.VideoSpec
import com.tallevo.android.util.ExposureTrade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The `capture …` grammar: what a capture line asks the camera for, and why a bad one is refused. */
class CaptureGrammarTest {

    private fun ok(line: String) = (CaptureGrammar.parse(line) as Parsed.Ok).params

    @Test
    fun imageLineCarriesEveryWord() {
        val p = ok("capture image camera wide size XL expo manual iso 400 shutter 20ms wb daylight nr off edge high focus infinity send")
        assertEquals(CaptureGrammar.CameraId.WIDE, p.camera)
        assertEquals(SizeOption.Preset("XL"), p.size)
        assertEquals(ExposureConfig.Manual(400, 20), p.exposure)
        assertEquals(CaptureGrammar.WhiteBalance.DAYLIGHT, p.wb)
        assertEquals(CaptureGrammar.NoiseReductionOption.OFF, p.noiseReduction)
        assertEquals(CaptureGrammar.EdgeOption.HIGH, p.edge)
        assertEquals(CaptureGrammar.FocusOption.INFINITY, p.focus)
        assertEquals(PostAction.Send, p.postAction)
    }

    @Test
    fun shortFormAndAutoLimits() {
        assertEquals(PostAction.Pending, ok("capture pending").postAction)
        assertEquals(PostAction.Keep, ok("capture image").postAction)
        val auto = ok("capture image isomin 100 isomax 800 shuttermax 1s ev -1.5 size 1920x1080").exposure
        assertEquals(ExposureConfig.Auto(100, 800, null, 1000, -1.5f), auto)
    }

    @Test
    fun malformedLinesAreRefusedWithTheirReason() {
        assertEquals("manual exposure requires iso and shutter", CaptureGrammar.refusal("capture image expo manual iso 400"))
        assertEquals("post-action 'send' must be the last word", CaptureGrammar.refusal("capture image send size M"))
        assertEquals("duplicate capture parameter: iso", CaptureGrammar.refusal("capture image expo manual iso 1 iso 2 shutter 1s"))
        assertEquals("unknown capture parameter: zoom", CaptureGrammar.refusal("capture image zoom 2"))
        assertEquals("isomin above isomax", CaptureGrammar.refusal("capture image isomin 800 isomax 100"))
        assertTrue(CaptureGrammar.refusal("capture image shutter 0s expo manual iso 100")!!.startsWith("invalid shutter"))
        assertNull(CaptureGrammar.refusal("capture image camera front size S keep"))
    }

    @Test
    fun burstAndVideoReduceToTheImageGrammar() {
        val burst = BurstSpec.parse("capture burst count 3 interval 2s camera main send")!!
        assertEquals(PostAction.Send, ok(burst.imageCommand).postAction)
        val video = VideoSpec.parse("capture video duration 10s camera front keep")!!
        assertNull(video.refusal)
        assertEquals(CaptureGrammar.CameraId.FRONT, ok(video.imageCommand).camera)
    }

    @Test
    fun dimMeteringLongerThanTheShutterCapIsTradedForIso() {
        // iso 400 is below the ceiling, but 2 s is over the 1 s cap: iso × time is kept at 800 iso, 1 s.
        val pinned = ExposureTrade.plan(400, 2_000_000_000L, ExposureTrade.Limits(1600, 1_000_000_000L), 50..3200, 100_000L..4_000_000_000L)
        assertEquals(ExposureTrade.Pinned(800, 1_000_000_000L, 1.0), pinned)
    }
}
