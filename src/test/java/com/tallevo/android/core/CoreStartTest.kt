package com.tallevo.android.core

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import com.tallevo.android.R
import com.tallevo.android.TallevoApplication
import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.android.service.TallevoService
import com.tallevo.android.ui.KioskActivity
import com.tallevo.android.ui.MainActivity
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.CronManager
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.worker.PendingDrainWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Issue 3: the program's start, boot, service, main screen, crash capture and kiosk. */
@RunWith(RobolectricTestRunner::class)
class CoreStartTest {

    private val app get() = RuntimeEnvironment.getApplication() as TallevoApplication

    @Test
    fun applicationStartInitialisesLoggerAndSchedulesItsWorks() {
        assertTrue(MasterLogger.isInitialized())
        val wm = WorkManager.getInstance(app)
        assertEquals(1, wm.getWorkInfosForUniqueWork("CronHealthWatchdog").get().size)
        assertEquals(1, wm.getWorkInfosForUniqueWork(PendingDrainWorker.WORK_NAME).get().size)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cron_enabled", false))
    }

    @Test
    fun bootStartsMainScreenServiceAndCronRescheduling() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        assertEquals(TallevoService.ACTION_START, shadowApp.nextStartedService.action)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("boot_cron_reschedule").get().size)
        assertTrue(CronManager(app).getCrontab().lines().any { it.trim() == "0 * * * * log stat" })
    }

    @Test
    fun serviceStartedInForegroundPostsItsNotificationAndStopClearsState() {
        val controller = Robolectric.buildService(TallevoService::class.java,
            Intent(app, TallevoService::class.java).putExtra(TallevoService.EXTRA_FOREGROUND, true)).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        controller.withIntent(Intent(app, TallevoService::class.java).setAction(TallevoService.ACTION_STOP)).startCommand(0, 2)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertFalse(prefs.getBoolean("service_running", true))
        assertFalse(prefs.getBoolean("cron_was_running", true))
    }

    @Test
    fun mainScreenShowsTheBoxFilesIdentityAndStateAndLocksTheAdminSession() {
        File(app.filesDir, "crontab").writeText("*/4 * * * * capture image send\n")
        NfcManager.storeBoxIdentity(app, NfcManager.NfcTagData("T-0042", "356938035643809", "2.1.0", ""))
        NfcManager.setStoredPwBeFirmware(app, "1.4.2")
        // SIM ready, no cellular data, on Wi-Fi; an error logged today turns the events tile ERROR.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            setDataState(TelephonyManager.DATA_DISCONNECTED)
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "CoreStartTest", "probe_failed")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(100) {
            if (activity.binding.crontabContentText.text.isEmpty()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        }
        val b = activity.binding
        assertTrue(b.crontabContentText.text.contains("capture image send"))
        assertTrue(b.tasksContainer.childCount > 0)
        assertEquals("T-0042", b.headerTitleText.text.toString())
        assertEquals("ERROR", b.deviceConfigStatusText.text.toString())
        assertEquals("1.4.2", b.pwbeFwText.text.toString())
        assertEquals("2.1.0", b.shellVersionText.text.toString())
        assertEquals("NONE", b.osUpdateText.text.toString())
        fun dot(v: View) = (v.background as ColorDrawable).color
        assertEquals(Color.parseColor("#2E7D32"), dot(b.smsStatusIndicator))
        assertEquals(Color.parseColor("#F9A825"), dot(b.dataStatusIndicator))
        assertEquals(Color.parseColor("#2E7D32"), dot(b.wifiStatusIndicator))

        // Admin cards stay locked until a sign-in; the admin button then offers Lock, which ends the session.
        assertEquals(View.GONE, b.boxConfigurationCard.visibility)
        activity.handleAuthOutcome(AdminAuthManager.Outcome.Granted("tech", "admin", "token"), "tech")
        assertEquals(View.VISIBLE, b.boxConfigurationCard.visibility)
        b.btnAdminAccess.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val session = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.admin_session_lock), session.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        session.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, b.boxConfigurationCard.visibility)
    }

    @Test
    fun uncaughtExceptionIsStoredAndServiceMarkedStopped() {
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(prefs.getString("last_crash", "")!!.contains("boom"))
        assertFalse(prefs.getBoolean("service_running", true))
    }

    @Test
    fun mainThreadCrashGoesOnToTheHandlerInstalledBeforeTheApp() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
            app.onCreate()
            val boom = IllegalStateException("main looper boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertEquals(listOf<Throwable>(boom), handedOn)
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("last_crash", "")!!.contains("main looper boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun kioskActivityEntersLockTaskWhenDeviceOwnerAllowsIt() {
        val admin = ComponentName(app, TallevoDeviceAdminReceiver::class.java)
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(admin)
        dpm.setLockTaskPackages(admin, arrayOf(app.packageName))
        Robolectric.buildActivity(KioskActivity::class.java).setup()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    }
}
