package com.tallevo.android.local

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.tallevo.android.R
import com.tallevo.android.util.MasterLogger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Briefly holds a foreground service open while a DVB Link account check runs, then stops
 * itself as soon as no caller needs it any more.
 */
class LinkCheckService : Service() {
    /**
     * Enters the foreground, signals waiting holders that the service is up, and stops again
     * right away if every holder has already left.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before anything else, because a service launched with startForegroundService must
        // enter the foreground promptly or Android stops the app.
        startForeground(NOTIFICATION_ID, buildNotification())
        synchronized(lock) {
            instance = this
            started?.complete(Unit)
            // Every holder left while this start was in flight; nothing is left to hold.
            if (holders == 0) {
                stopSelf()
                instance = null
            }
        }
        // Not sticky: holders live in this process, so a restart by the system would have nothing
        // to hold.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Clears only if no newer instance has registered since, so a late destroy cannot forget a
        // live service.
        synchronized(lock) { if (instance === this) instance = null }
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Local link", NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TALLEVO local link")
            .setContentText("Checking a DVB Link account")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "local_link"
        private const val NOTIFICATION_ID = 4243
        /** Pause after the service is up before running the held block. */
        private const val UNBLOCK_SETTLE_MS = 300L

        /** How long to wait for the service to come up before proceeding anyway. */
        private const val START_WAIT_MS = 2_000L

        private val lock = Any()
        /**
         * holders, instance and started are read and written only under lock.
         */
        private var holders = 0
        private var instance: LinkCheckService? = null

        /** Resolved once [onStartCommand] runs; `null` the moment the last holder leaves. */
        private var started: CompletableDeferred<Unit>? = null

        /**
         * Keeps a foreground service alive for as long as [block] runs. The service is shut
         * down again the moment the last concurrent caller exits.
         *
         * A failure to start the service never keeps [block] from running.
         *
         * Waits for the service to be up and settled before running [block]; the wait is
         * bounded and proceeds anyway after [START_WAIT_MS].
         */
        suspend fun <T> holding(context: Context, block: suspend () -> T): T {
            val appContext = context.applicationContext
            // While the service isn't up yet, overlapping holders share one deferred to wait on;
            // once it is running, no start is issued.
            val toStart: CompletableDeferred<Unit>? = synchronized(lock) {
                // Counted before the start is attempted, so the finally block always balances it,
                // even when the start throws.
                holders++
                if (instance != null) null
                else (started ?: CompletableDeferred<Unit>().also { started = it })
            }
            try {
                if (toStart != null) {
                    try {
                        appContext.startForegroundService(Intent(appContext, LinkCheckService::class.java))
                        // A timeout yields null rather than throwing, so a slow start only logs
                        // and block still runs.
                        val up = withTimeoutOrNull(START_WAIT_MS) { toStart.await() }
                        if (up == null) {
                            log("link_check_fgs_slow", "not up after $START_WAIT_MS ms")
                        } else {
                            delay(UNBLOCK_SETTLE_MS)
                        }
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        // Give up waiting — proceed with the real work regardless.
                        synchronized(lock) { if (started === toStart) started = null }
                        log("link_check_fgs_refused", error.javaClass.simpleName + ": " + error.message)
                    }
                }
                return block()
            } finally {
                synchronized(lock) {
                    holders--
                    if (holders == 0) {
                        // Clearing the deferred makes the next first holder create a fresh one
                        // instead of awaiting a stale completed one.
                        started = null
                        // If the service has not reached onStartCommand yet, instance is still
                        // null here; onStartCommand then sees zero holders and stops itself.
                        instance?.stopSelf()
                        instance = null
                    }
                }
            }
        }

        private fun log(operation: String, detail: String) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SECURITY,
                "ble_link",
                operation,
                mapOf("detail" to detail)
            )
        }
    }
}
