package com.tallevo.android.core

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import com.tallevo.android.TallevoApplication
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.android.service.TallevoService
import com.tallevo.android.ui.KioskActivity
import com.tallevo.android.ui.MainActivity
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
    fun mainScreenShowsTheBoxFilesAndKeepsAdminCardsLocked() {
        File(app.filesDir, "crontab").writeText("*/4 * * * * capture image send\n")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(100) {
            if (activity.binding.crontabContentText.text.isEmpty()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        }
        assertTrue(activity.binding.crontabContentText.text.contains("capture image send"))
        assertTrue(activity.binding.tasksContainer.childCount > 0)
        assertEquals(View.GONE, activity.binding.boxConfigurationCard.visibility)
    }

    @Test
    fun uncaughtExceptionIsStoredAndServiceMarkedStopped() {
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(prefs.getString("last_crash", "")!!.contains("boom"))
        assertFalse(prefs.getBoolean("service_running", true))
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
