package com.tallevo.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.tallevo.android.R
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.command.impl.CaptureCommand
import com.tallevo.android.motion.MotionSampleCommand
import com.tallevo.android.motion.MotionTestCommand
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch

/**
 * Foreground service (type camera) that runs the camera work started from the background:
 *
 * - action [MotionTestCommand.ACTION] with extra `motion_request_id`: the periodic motion
 *   sample claimed from [MotionTestCommand.claim], run as a [MotionSampleCommand] bound to this
 *   service's lifecycle, its result handed back with `request.complete`;
 * - no action, extra [EXTRA_COMMAND] (a `capture …` line) with [EXTRA_COMMAND_SOURCE] and the
 *   motion extras (`motion_trigger`, `motion_detected_ns`, `motion_exposure`,
 *   `motion_generation`): a [CaptureCommand] whose metadata carries them under the keys the
 *   command reads (motionTrigger, motionDetectedNs, motionExposure, motionGeneration).
 *
 * The service stops itself when its last job ends.
 */
class CaptureForegroundService : LifecycleService() {

    companion object {
        const val EXTRA_COMMAND = "command"
        const val EXTRA_COMMAND_SOURCE = "com.tallevo.android.service.extra.COMMAND_SOURCE"
        const val EXTRA_MOTION_REQUEST_ID = "motion_request_id"
        const val EXTRA_MOTION_TRIGGER = "motion_trigger"
        const val EXTRA_MOTION_DETECTED_NS = "motion_detected_ns"
        const val EXTRA_MOTION_EXPOSURE = "motion_exposure"
        const val EXTRA_MOTION_GENERATION = "motion_generation"
        private const val CHANNEL_ID = "capture"
        private const val NOTIFICATION_ID = 4244
    }

    private val running = AtomicInteger(0)

    override fun onCreate() {
        super.onCreate()
        goForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // startForegroundService needs startForeground on every start.
        goForeground()
        val job: (suspend () -> Unit)? = when (intent?.action) {
            MotionTestCommand.ACTION -> motionSample(intent.getStringExtra(EXTRA_MOTION_REQUEST_ID))
            null -> capture(intent)
            else -> null
        }
        if (job == null) {
            MasterLogger.log(
                MasterLogger.Level.WARN, MasterLogger.Component.CAMERA_SERVICE, "onStartCommand",
                "capture_service_nothing_to_run", mapOf("action" to (intent?.action ?: "none")),
            )
            if (running.get() == 0) stopSelf(startId)
            return START_NOT_STICKY
        }
        running.incrementAndGet()
        lifecycleScope.launch {
            try {
                job()
            } catch (e: Exception) {
                if (e is java.util.concurrent.CancellationException) throw e
                MasterLogger.log(
                    MasterLogger.Level.ERROR, MasterLogger.Component.CAMERA_SERVICE, "onStartCommand",
                    "capture_service_job_failed", mapOf("error" to (e.message ?: e.javaClass.simpleName)),
                )
            } finally {
                if (running.decrementAndGet() == 0) stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /** The periodic motion sample whose request [id] is pending, or null when it is not. */
    private fun motionSample(id: String?): (suspend () -> Unit)? {
        val request = id?.let { MotionTestCommand.claim(it) } ?: return null
        return {
            val result = try {
                MotionSampleCommand(this, this, request).execute()
            } catch (e: java.util.concurrent.CancellationException) {
                request.complete(this, Command.Result.CANCELLED)
                throw e
            } catch (e: Exception) {
                Command.Result.FAILURE
            }
            request.complete(this, result)
        }
    }

    /** The capture command of the intent, or null when it has none. */
    private fun capture(intent: Intent?): (suspend () -> Unit)? {
        val command = intent?.getStringExtra(EXTRA_COMMAND) ?: return null
        val source = intent.getStringExtra(EXTRA_COMMAND_SOURCE)
            ?.let { runCatching { CommandSource.valueOf(it) }.getOrNull() } ?: CommandSource.UNKNOWN
        val extra = HashMap<String, Any>()
        intent.getStringExtra(EXTRA_MOTION_TRIGGER)?.let { extra["motionTrigger"] = it }
        intent.getStringExtra(EXTRA_MOTION_EXPOSURE)?.let { extra["motionExposure"] = it }
        if (intent.hasExtra(EXTRA_MOTION_DETECTED_NS)) extra["motionDetectedNs"] = intent.getLongExtra(EXTRA_MOTION_DETECTED_NS, 0L)
        if (intent.hasExtra(EXTRA_MOTION_GENERATION)) extra["motionGeneration"] = intent.getLongExtra(EXTRA_MOTION_GENERATION, -1L)
        val metadata = CommandMetadata(source = source, additionalData = extra)
        return {
            val result = CaptureCommand(metadata, command).execute()
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.CAMERA_SERVICE, "capture",
                "capture_service_done", mapOf("command" to command, "source" to source.name, "result" to result.name),
            )
        }
    }

    private fun goForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Capture", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Capture")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The type the manifest declares for this service (camera on a build whose framework
            // knows it); a type the manifest does not declare would be refused.
            val declared = runCatching {
                packageManager.getServiceInfo(ComponentName(this, CaptureForegroundService::class.java), 0)
                    .foregroundServiceType
            }.getOrDefault(0)
            startForeground(NOTIFICATION_ID, notification, declared and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
}
