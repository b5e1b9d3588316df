package com.tallevo.android.capture

import android.content.Intent
import android.os.Looper
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.CaptureCommand
import com.tallevo.android.service.CaptureForegroundService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.tallevo.android.TallevoApplication

/** `capture …` given as text: refused lines name their reason; the capture service runs a command. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TallevoApplication::class)
class CaptureCommandTest {

    @Test
    fun refusedCaptureCarriesItsReason() = runBlocking {
        val bad = CaptureCommand(CommandMetadata(CommandSource.SMS), "capture image expo manual iso 400")
        assertEquals(Command.Result.FAILURE, bad.execute())
        assertEquals("manual exposure requires iso and shutter", bad.resultData["reason"])

        val family = CaptureCommand(CommandMetadata(CommandSource.SMS), "capture panorama")
        assertEquals(Command.Result.FAILURE, family.execute())
        assertEquals("unknown capture family 'panorama': image, burst or video", family.resultData["reason"])
    }

    @Test
    fun captureServiceRunsTheCommandInTheForegroundAndStopsAfterIt() {
        val intent = Intent()
            .putExtra(CaptureForegroundService.EXTRA_COMMAND, "capture image size Q")
            .putExtra(CaptureForegroundService.EXTRA_COMMAND_SOURCE, "SMS")
        val service = Robolectric.buildService(CaptureForegroundService::class.java, intent)
            .create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
