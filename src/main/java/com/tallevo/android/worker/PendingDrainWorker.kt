package com.tallevo.android.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.util.BatteryInfoProvider
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import com.tallevo.android.util.UploadEnqueuer
import com.tallevo.android.util.UploadStatusTracker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Drains the Pending photos: each photo parked in Pending (upload failed or kept for later) is
 * queued again as a backlog upload with its MediaStore uri as `source_uri`, so PhotoUploadWorker
 * deletes the Pending row once it is delivered. A run is skipped while backlog uploads are still
 * in flight.
 */
class PendingDrainWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "PendingDrainWorker"
        const val WORK_NAME = "pending_drain"
        private const val PERIOD_MINUTES = 60L

        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<PendingDrainWorker>(PERIOD_MINUTES, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(WORK_NAME)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.WORKER,
                TAG, "pending_drain_scheduled", mapOf("period_minutes" to PERIOD_MINUTES))
        }
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        if (UploadStatusTracker.getBacklogInFlightCount() > 0) {
            MasterLogger.log(MasterLogger.Level.DEBUG, MasterLogger.Component.WORKER,
                TAG, "pending_drain_skipped", mapOf("reason" to "backlog_in_flight"))
            return Result.success()
        }
        val photos = ImageRepository.getInstance(ctx).listPhotos(ImageRepository.Companion.StorageType.PENDING)
        val battery = BatteryInfoProvider.getBatteryInfo(ctx).level
        var queued = 0
        for (photo in photos) {
            val bytes = (try {
                ctx.contentResolver.openInputStream(photo.uri)?.use { it.readBytes() }
            } catch (e: Exception) {
                null
            }) ?: continue
            val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date(photo.timestamp))
            UploadEnqueuer.enqueueUpload(
                ctx, bytes, photo.filename,
                ServerUrlBuilder.buildPhotoUploadQueryParams(ctx, stamp, battery),
                sourceUri = photo.uri.toString(),
                background = true
            )
            Bx5DailyAggregator.recordPendingDrained()
            queued++
        }
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.WORKER,
            TAG, "pending_drain_done", mapOf("pending" to photos.size, "queued" to queued))
        return Result.success()
    }
}
