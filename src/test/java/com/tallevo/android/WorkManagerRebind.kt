package com.tallevo.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.tallevo.android.command.CommandManager
import com.tallevo.android.util.ConfManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric keeps WorkManager's singleton from an earlier test's application, so this test's
 * application start could not initialise it: unless it is already this application's, drop it and
 * run the application's own WorkManager set-up again (a second instance over the same database
 * would race the first).
 */
fun rebindWorkManager(context: Context) {
    if (WorkManagerImpl.getInstance()?.applicationContext === context) return
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    TallevoApplication::class.java.getDeclaredMethod("configureWorkManager").apply { isAccessible = true }.invoke(context)
}

/**
 * Binds the command and conf singletons and WorkManager to this test's application, with no work
 * left: the PW-BE watchdog the application start enqueued (maybe on an earlier test's WorkManager)
 * must not share the link.
 */
fun bindSingletonsWithNoLeftoverWork(context: Context) {
    bindCommandAndConfSingletons()
    WorkManagerImpl.getInstance()?.cancelAllWork()?.result?.get()
    rebindWorkManager(context)
    WorkManager.getInstance(context).cancelAllWork().result.get()
}

/** Sends uploads to [host] over a validated network, with WorkManager bound to this test's application. */
fun uploadOnlineTo(context: Context, host: String) {
    ConfManager.getInstance(context).set("upload_host", host)
    val cm = context.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    rebindWorkManager(context)
}

/** The command and conf singletons outlive the test's application (its files and prefs): drop them. */
fun bindCommandAndConfSingletons() {
    CommandManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    ConfManager.resetInstance()
}

/** Runs the main looper until [done] holds (the work itself runs on other threads), at most [seconds]. */
fun runMainLooperUntil(seconds: Long, what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue(what, done())
}
