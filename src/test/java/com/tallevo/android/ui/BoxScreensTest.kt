package com.tallevo.android.ui

import android.widget.TextView
import com.tallevo.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoxScreensTest {

    @Test
    fun boxNetworkOpensFromMainScreenAndShowsOperatorAndWifi() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.btnBoxNetwork.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(BoxNetworkActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(BoxNetworkActivity::class.java, intent).setup().get()
        assertTrue(screen.findViewById<TextView>(R.id.operatorInfoText).text.contains("operator: "))
        assertTrue(screen.findViewById<TextView>(R.id.wifiInfoText).text.contains("ssid: "))
    }

    @Test
    fun probeFlasherOpensFromMainScreenAndSaysNoProbe() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.btnFlashPwbe.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ProbeFlashActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(ProbeFlashActivity::class.java, intent).setup().get()
        assertEquals(screen.getString(R.string.probe_flash_status_absent), screen.findViewById<TextView>(R.id.tvProbeStatus).text.toString())
        assertEquals(screen.getString(R.string.probe_flash_firmware_none), screen.findViewById<TextView>(R.id.tvFirmwareStatus).text.toString())
    }

    @Test
    fun core5InstallerOpensAndSaysNoTarget() {
        val screen = Robolectric.buildActivity(Core5InstallActivity::class.java).setup().get()
        assertEquals("No target connected", screen.findViewById<TextView>(R.id.tvTargetStatus).text.toString())
        assertEquals("No APK downloaded", screen.findViewById<TextView>(R.id.tvApkStatus).text.toString())
    }
}
