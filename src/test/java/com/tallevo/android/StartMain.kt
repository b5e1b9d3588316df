package com.tallevo.android

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.tallevo.android.service.TallevoService
import com.tallevo.android.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The program's start under Robolectric (the README's start command):
 *   mvn -B -o test -Dtest=StartMain -Dstart.seconds=60
 * Robolectric creates TallevoApplication from the manifest (its onCreate runs), then the boot
 * broadcast goes to BootReceiver, the service and the main screen it starts are brought up, and
 * the main looper runs for start.seconds (default 60) in step with the wall clock, so alarms,
 * workers and the local API serve. The app's log is printed as it goes.
 */
@RunWith(RobolectricTestRunner::class)
class StartMain {

    @Test
    fun start() {
        ShadowLog.getLogs().forEach { println("${it.type.logLevel()} ${it.tag}: ${it.msg}") }
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication() as TallevoApplication
        val looper = shadowOf(Looper.getMainLooper())

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()

        val shadowApp = shadowOf(app)
        generateSequence { shadowApp.nextStartedService }
            .filter { it.component?.className == TallevoService::class.java.name }
            .forEach { Robolectric.buildService(TallevoService::class.java, it).create().startCommand(0, 1) }
        generateSequence { shadowApp.nextStartedActivity }
            .filter { it.component?.className == MainActivity::class.java.name }
            .forEach { Robolectric.buildActivity(MainActivity::class.java, it).setup() }

        val seconds = System.getProperty("start.seconds", "60").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200)
            looper.idleFor(Duration.ofMillis(200))
        }
    }

    private fun Int.logLevel() = when (this) { 2 -> "V"; 3 -> "D"; 4 -> "I"; 5 -> "W"; 6 -> "E"; else -> "?" }
}
