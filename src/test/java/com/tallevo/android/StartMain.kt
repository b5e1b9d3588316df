package com.tallevo.android

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.os.SystemClock
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ForfaitAssignmentManager
import com.tallevo.stubs.phone.MediaStoreStandIn
import com.tallevo.stubs.phone.SmsDelivery
import com.tallevo.stubs.pwbe.PwBePeer
import org.robolectric.RuntimeEnvironment
import com.tallevo.android.service.TallevoService
import com.tallevo.android.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The program's start under Robolectric (the README's start command):
 *   mvn -B -o test -Dtest=StartMain -Dstart.seconds=60
 * Robolectric creates TallevoApplication from the manifest (its onCreate runs), then the boot
 * broadcast goes to BootReceiver, the service and the main screen it starts are brought up, and
 * the main looper runs for start.seconds (default 60) in step with the wall clock, so alarms,
 * workers and the local API serve. The app's log is printed as it goes.
 * The start brings the host's stand-ins: alarms that fire (Robolectric's clock set to the wall
 * clock, which the box's RTC alarms follow), the MediaStore provider, a PW-BE peer bonded under
 * the box's T-number (the box starts as initialized: T-0042), a signing certificate on the package
 * record, and, with -Dstart.server=localhost:<port>, the server stand-in in the box's host keys and
 * backends. -Dstart.sms='cmd|cmd' delivers those commands as incoming SMS after the boot.
 */
@RunWith(RobolectricTestRunner::class)
class StartMain {

    @Test
    fun start() {
        ShadowLog.getLogs().forEach { println("${it.type.logLevel()} ${it.tag}: ${it.msg}") }
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication() as TallevoApplication
        val looper = shadowOf(Looper.getMainLooper())
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.elapsedRealtime()))
        ShadowAlarmManager.setAutoSchedule(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820122300d06092a864886f70d01010105000382010f00"))) }
        NfcManager.storeBoxIdentity(app, NfcManager.NfcTagData("T-0042", "356938035643809", "1.0.0", ""))
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val board = adapter.getRemoteLeDevice("40:00:00:00:00:42", BluetoothDevice.ADDRESS_TYPE_PUBLIC)
        PwBePeer(name = "T-0042", mode = "PROD").install(board)
        shadowOf(adapter).setBondedDevices(setOf(board))
        System.getProperty("start.server")?.let { server ->
            listOf("api_host", "upload_host", "log_host", "update_host").forEach { ConfManager.getInstance(app).set(it, server) }
            AdminAuthManager.BACKEND_BASE = "http://$server"
            ForfaitAssignmentManager.BACKEND_BASE = "http://$server"
        }

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()

        val shadowApp = shadowOf(app)
        generateSequence { shadowApp.nextStartedService }
            .filter { it.component?.className == TallevoService::class.java.name }
            .forEach { Robolectric.buildService(TallevoService::class.java, it).create().startCommand(0, 1) }
        generateSequence { shadowApp.nextStartedActivity }
            .filter { it.component?.className == MainActivity::class.java.name }
            .forEach { Robolectric.buildActivity(MainActivity::class.java, it).setup() }
        System.getProperty("start.sms")?.split('|')?.forEach { app.sendBroadcast(SmsDelivery.intent(*SmsDelivery.split(it.trim()))) }

        val seconds = System.getProperty("start.seconds", "60").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200)
            looper.idleFor(Duration.ofMillis(200))
        }
    }

    private fun Int.logLevel() = when (this) { 2 -> "V"; 3 -> "D"; 4 -> "I"; 5 -> "W"; 6 -> "E"; else -> "?" }
}
