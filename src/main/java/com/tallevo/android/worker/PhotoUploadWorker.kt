package com.tallevo.android.worker

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.service.HttpUploadService
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.ServerUrlBuilder
import com.tallevo.android.util.StatisticsTracker
import com.tallevo.android.util.UploadStatusTracker
import java.io.File

class PhotoUploadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "PhotoUploadWorker"

        /**
         * runAttemptCount starts at 0, so a photo gets three upload runs: runs 0 and 1 end in
         * retry and run 2 is the last. The catch block uses the same cutoff.
         */
        private const val MAX_UPLOAD_ATTEMPTS = 2  // 0 and 1 retries, then move to pending

        const val KEY_IMAGE_PATH = "image_path"
        const val KEY_FILENAME = "filename"
        const val KEY_QUERY_PARAMS = "query_params"
        /**
         * Optional: present when the worker is draining a previously-parked
         * photo. The worker deletes this MediaStore row after a successful
         * upload.
         */
        const val KEY_SOURCE_URI = "source_uri"
    }

    override suspend fun doWork(): Result {
        val attempt = runAttemptCount
        // filename is not part of the required-parameter check. Without it, the upload still runs
        // and is tracked and sent as "unknown.jpg".
        val filename = inputData.getString(KEY_FILENAME) ?: "unknown.jpg"

        // Track that we're starting this upload
        UploadStatusTracker.trackUpload(filename, UploadStatusTracker.State.IN_PROGRESS, attempt)

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "doWork",
            "photo_upload_worker_start",
            mapOf("attempt" to attempt, "filename" to filename)
        )

        try {
            val imagePath = inputData.getString(KEY_IMAGE_PATH)
            val queryParams = inputData.getString(KEY_QUERY_PARAMS)

            if (imagePath == null || queryParams == null) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "doWork",
                    "photo_upload_worker_failed",
                    mapOf("error" to "missing_parameters")
                )
                // This is a permanent failure with no retry. The same input data comes back on
                // every run, so a retry could not supply the missing values.
                return Result.failure()
            }

            // Read file from disk
            val file = File(imagePath)
            if (!file.exists()) {
                MasterLogger.log(
                    MasterLogger.Level.ERROR,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "doWork",
                    "photo_upload_worker_failed",
                    mapOf(
                        "error" to "file_not_found",
                        "path" to imagePath
                    )
                )
                // This is also permanent and does not park the photo, because there are no bytes
                // to park.
                return Result.failure()
            }

            val imageBytes = file.readBytes()

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "doWork",
                "image_file_read",
                mapOf(
                    "size_bytes" to imageBytes.size,
                    "filename" to filename
                )
            )

            // Attempt upload and measure wall time for the daily aggregator
            val uploadService = HttpUploadService.getInstance(applicationContext)
            // Only the network call is timed. Reading the file is excluded, so the latency passed
            // to the aggregator is upload time alone.
            val uploadStart = System.currentTimeMillis()
            val uploadResult = uploadService.uploadImage(
                imageBytes,
                "file",
                filename,
                queryParams
            )
            val uploadLatencyMs = System.currentTimeMillis() - uploadStart

            return if (uploadResult.success) {
                // Track success
                UploadStatusTracker.trackUpload(filename, UploadStatusTracker.State.SUCCESS, attempt)

                // Track data transfer statistics on success only
                StatisticsTracker.recordDataSent(imageBytes.size.toLong())

                // Record the success with its latency and bytes sent
                Bx5DailyAggregator.recordUploadResult(
                    success = true,
                    durationMs = uploadLatencyMs,
                    bytes = imageBytes.size.toLong()
                )

                // If this upload was a drain from the Pending folder, delete
                // the MediaStore row now that the photo has been uploaded.
                deleteSourceIfAny(filename)

                // Clean up temp file after successful upload
                val deleted = file.delete()

                if (deleted) {
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "doWork",
                        "photo_upload_success",
                        mapOf(
                            "filename" to filename,
                            "temp_file_deleted" to true
                        )
                    )
                } else {
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "doWork",
                        "photo_upload_success",
                        mapOf(
                            "filename" to filename,
                            "temp_file_deleted" to false,
                            "warning" to "manual_cleanup_needed"
                        )
                    )
                }
                Result.success()
            } else {
                // Upload failed - check if we should retry or move to pending
                if (attempt < MAX_UPLOAD_ATTEMPTS) {
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "doWork",
                        "photo_upload_retry_scheduled",
                        mapOf(
                            "filename" to filename,
                            "attempt" to attempt,
                            "max_attempts" to MAX_UPLOAD_ATTEMPTS,
                            "error" to uploadResult.message.toString()
                        )
                    )
                    // Track retry statistics
                    StatisticsTracker.incrementUploadRetry()
                    Bx5DailyAggregator.recordUploadRetry()
                    // WorkManager reruns the work after the request's backoff delay.
                    // runAttemptCount is one higher on that run.
                    Result.retry()
                } else {
                    // Final failure - move to Pending directory.
                    // If this was a drain (source_uri set) the file is already
                    // in Pending; just delete the temp copy we decoded.
                    val isDrain = inputData.getString(KEY_SOURCE_URI) != null
                    // A drain already has its photo in Pending, so copying it there again would
                    // park a second copy. Only the temp file is removed, and the result counts as
                    // moved even if that delete fails.
                    val movedToPending = if (isDrain) {
                        file.delete()
                        true
                    } else {
                        moveToPendingDirectory(applicationContext, file, filename)
                    }

                    MasterLogger.log(
                        MasterLogger.Level.ERROR,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "doWork",
                        "photo_upload_failed_moved_to_pending",
                        mapOf(
                            "filename" to filename,
                            "attempts" to attempt,
                            "error" to uploadResult.message.toString(),
                            "moved_to_pending" to movedToPending
                        )
                    )
                    // Track this as a data drop (final failure)
                    StatisticsTracker.incrementUploadDropped()
                    // Final failure; latency is still recorded.
                    Bx5DailyAggregator.recordUploadResult(
                        success = false,
                        durationMs = uploadLatencyMs,
                        bytes = 0L
                    )
                    // attempt is zero-based, so a failure on the third run reports 2 under
                    // "attempts".
                    val outputData = Data.Builder()
                        .putString("error_message", uploadResult.message)
                        .putInt("attempts", attempt)
                        .putBoolean("moved_to_pending", movedToPending)
                        .build()
                    Result.failure(outputData)
                }
            }

        } catch (e: Exception) {
            // Unhandled exception - report and retry or move to pending
            ExceptionHandler.handle(
                applicationContext,
                TAG,
                "photo upload worker",
                e
            )

            // If we've exhausted retries, move to pending
            return if (runAttemptCount >= MAX_UPLOAD_ATTEMPTS) {
                val imagePath = inputData.getString(KEY_IMAGE_PATH)
                val isDrain = inputData.getString(KEY_SOURCE_URI) != null
                // Same rule as the non-exception path. The exception may have come before or after
                // the file was read, so the path is read again from inputData instead of reusing a
                // local.
                val movedToPending = if (isDrain) {
                    // Drain path: file is already in Pending, temp is what
                    // we decoded. Delete it and keep the MediaStore row.
                    imagePath?.let { File(it).delete() }
                    true
                } else if (imagePath != null) {
                    // The else branch below covers a missing image path, where there is nothing to
                    // park and the result is false.
                    val file = File(imagePath)
                    moveToPendingDirectory(applicationContext, file, filename)
                } else {
                    false
                }

                MasterLogger.log(
                    MasterLogger.Level.ERROR,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "doWork",
                    "photo_upload_exception_moved_to_pending",
                    mapOf(
                        "attempts" to runAttemptCount,
                        "error" to e.message.toString(),
                        "moved_to_pending" to movedToPending
                    )
                )
                // Track this as a data drop (final failure with exception)
                StatisticsTracker.incrementUploadDropped()
                // Exception path: no latency was measured here.
                Bx5DailyAggregator.recordUploadResult(
                    success = false,
                    durationMs = 0L,
                    bytes = 0L
                )
                val outputData = Data.Builder()
                    .putString("error_message", e.message ?: "Unknown error")
                    .putInt("attempts", attempt)
                    .putBoolean("moved_to_pending", movedToPending)
                    .build()
                Result.failure(outputData)
            } else {
                // Track retry statistics (exception case)
                StatisticsTracker.incrementUploadRetry()
                Bx5DailyAggregator.recordUploadRetry()
                Result.retry()
            }
        }
    }

    /**
     * After a successful upload, if this worker was draining a Pending row,
     * delete that row.
     *
     * Non-fatal: a failed delete is reported and otherwise ignored.
     */
    private fun deleteSourceIfAny(filename: String) {
        // Non-drain uploads have no source URI and return here without touching MediaStore.
        val uri = inputData.getString(KEY_SOURCE_URI) ?: return
        try {
            val rows = applicationContext.contentResolver.delete(
                Uri.parse(uri), null, null
            )
            // The drained count only goes up when a row was really removed. A URI whose row is
            // already gone returns 0 and is logged but not counted.
            if (rows > 0) {
                Bx5DailyAggregator.recordPendingDrained()
            }
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "deleteSourceIfAny",
                "pending_source_deleted",
                mapOf("filename" to filename, "uri" to uri, "rows_deleted" to rows)
            )
        } catch (e: Exception) {
            // The error is reported and not rethrown, so deleteSourceIfAny never throws to doWork.
            ExceptionHandler.handle(
                applicationContext,
                TAG,
                "delete pending source after upload",
                e
            )
        }
    }

    /**
     * Move a failed upload to the Pending directory.
     *
     * Uses ImageRepository to save the image into pending storage.
     *
     * @return true if successfully moved, false otherwise
     */
    private fun moveToPendingDirectory(context: Context, tempFile: File, filename: String): Boolean {
        return try {
            // This check covers the drain-free paths reaching here after the temp file was already
            // removed. It returns false without touching the repository.
            if (!tempFile.exists()) {
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "moveToPendingDirectory",
                    "temp_file_not_found",
                    mapOf("path" to tempFile.absolutePath)
                )
                return false
            }

            // Use ImageRepository to save to pending storage
            val repository = ImageRepository.getInstance(context)
            val imageBytes = tempFile.readBytes()

            val result = repository.saveImage(
                imageData = imageBytes,
                filename = filename,
                storageType = ImageRepository.Companion.StorageType.PENDING,
                takenAtMs = ServerUrlBuilder.photoTakenAtMs(inputData.getString(KEY_QUERY_PARAMS).orEmpty())
            )

            // The temp file is deleted only after the Pending save succeeds. If the save fails,
            // the temp copy stays on disk and the result is false.
            if (result.success) {
                // Track pending upload status
                UploadStatusTracker.trackUpload(filename, UploadStatusTracker.State.PENDING)

                // Photo handed off to the Pending folder.
                Bx5DailyAggregator.recordParkedToPending()

                // Delete temp file now that it's in pending storage
                tempFile.delete()

                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "moveToPendingDirectory",
                    "photo_moved_to_pending",
                    mapOf(
                        "filename" to filename,
                        "size_bytes" to imageBytes.size,
                        "uri" to result.uri.toString()
                    )
                )
                true
            } else {
                MasterLogger.log(
                    MasterLogger.Level.ERROR,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "moveToPendingDirectory",
                    "save_to_pending_failed",
                    mapOf(
                        "filename" to filename,
                        "error" to result.error.toString()
                    )
                )
                false
            }
        } catch (e: Exception) {
            ExceptionHandler.handle(
                context,
                TAG,
                "move to pending directory",
                e
            )
            // Any exception while reading or saving counts as "not moved", so callers only ever
            // see true or false.
            false
        }
    }
}
