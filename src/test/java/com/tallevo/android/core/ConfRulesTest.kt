package com.tallevo.android.core

import com.tallevo.android.rebindWorkManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tallevo.android.TallevoApplication
import com.tallevo.android.provisioning.DeviceProvisioningManager
import com.tallevo.android.util.ActivationManager
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfigValidator
import com.tallevo.android.worker.LogUploadWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 6 rules: conf load/migrate/defaults, validator refusals, activation gate, log upload. */
@RunWith(RobolectricTestRunner::class)
class ConfRulesTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = ConfManager.resetInstance()

    @Test
    fun loadDropsUnknownKeysMigratesExposureAndFillsDefaults() {
        ConfManager.resetInstance()
        File(ctx.filesDir, "tallevo.conf").writeText("""{"capture":{"capture_night":"exposure","no_such_key":"1"}}""")
        val conf = ConfManager.getInstance(ctx)
        assertEquals("hdr", conf.get("capture_night"))
        assertNull(conf.get("no_such_key"))
        assertEquals("0", conf.get("nIdDevice"))
    }

    @Test
    fun unreadableConfIsKeptAsideAndReplacedByDefaults() {
        ConfManager.resetInstance()
        File(ctx.filesDir, "tallevo.conf").writeText("nIdDevice=12\n")
        val conf = ConfManager.getInstance(ctx)
        assertNotNull(conf.unreadableFileSize)
        assertTrue(File(ctx.filesDir, "tallevo.conf.unreadable").exists())
        assertEquals("0", conf.get("nIdDevice"))
    }

    @Test
    fun validatorRefusesOutOfRangeAndUnknownValues() {
        val validator = ConfigValidator(ctx)
        assertNotNull(validator.validateSingle("jpeg_quality", "500"))
        assertNotNull(validator.validateSingle("motion_mode", "sometimes"))
        assertNull(validator.validateSingle("jpeg_quality", "85"))
    }

    @Test
    fun activationIsRequiredOnlyForAProvisionedBoxWithoutId() {
        ConfManager.resetInstance()
        val activation = ActivationManager(ctx)
        assertFalse(activation.isActivationRequired())          // no IMEI stored yet
        DeviceProvisioningManager.setDeviceId(ctx, "356938035643809")
        assertTrue(activation.isActivationRequired())           // nIdDevice is still "0"
        ConfManager.getInstance(ctx).set("nIdDevice", "42")
        assertFalse(activation.isActivationRequired())
    }

    @Test
    fun closedLogsGoToTheLogHostAndAreRemoved() {
        StandIn().use { server ->
            ConfManager.resetInstance()
            ConfManager.getInstance(ctx).set("log_host", server.host)
            val dir = File(ctx.filesDir, "bx5_pending_logs").apply { mkdirs() }
            File(dir, "20260101000000.log").writeText("a closed day")
            rebindWorkManager(ctx)
            val request = OneTimeWorkRequestBuilder<LogUploadWorker>().build()
            val wm = WorkManager.getInstance(ctx)
            wm.enqueue(request).result.get()
            var info = wm.getWorkInfoById(request.id).get()
            repeat(100) {
                if (!info.state.isFinished) {
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idle()
                    info = wm.getWorkInfoById(request.id).get()
                }
            }
            assertEquals(WorkInfo.State.SUCCEEDED, info.state)
            assertFalse(File(dir, "20260101000000.log").exists())
            val stored = File(server.folder, "received/log").walk().first { it.name == "20260101000000.log" }
            assertEquals("a closed day", stored.readText())
        }
    }
}
