package com.tallevo.android.util

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.tallevo.android.repository.ImageRepository
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.worker.PhotoUploadWorker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * UploadEnqueuer - Gestion de l'upload de photos
 *
 * Fonctions:
 * - Enqueue upload via WorkManager
 * - Burst mode (expedited) si plus de 10 uploads FRESH en attente
 * - Création fichier temp dans cacheDir
 * - Cleanup des fichiers temp orphelins
 * - Fallback immédiat vers pending/ si WorkManager rejette
 */
object UploadEnqueuer {

    private const val TAG = "UploadEnqueuer"

    /**
     * Enqueue une photo pour upload via WorkManager
     *
     * Flow:
     * 1. Écrit imageData dans fichier temp
     * 2. Crée WorkRequest avec constraints (réseau requis)
     * 3. Si burstMode détecté (pending > 10, hors background) → expedited = true
     * 4. Enqueue via WorkManager
     * 5. Track upload dans UploadStatusTracker
     * 6. Si enqueue rejeté → fallback immédiat vers pending/ (si sourceUri absent)
     *
     * @param context Context Android
     * @param imageData Données de la photo en bytes
     * @param filename Nom du fichier (ex: "20251129_143022_123.jpg")
     * @param queryParams Query string (ex: "cat=3&pastille=com")
     * @param sourceUri Source URI optionnelle (pour photos stockées via MediaStore)
     * @param background true si l'upload provient du backlog
     */
    fun enqueueUpload(
        context: Context,
        imageData: ByteArray,
        filename: String,
        queryParams: String,
        sourceUri: String? = null,
        background: Boolean = false
    ) {
        try {
            // 1. Écrit imageData dans fichier temporaire
            val tempFile = createTempImageFile(context, imageData, filename)

            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "enqueueUpload", "temp_file_created",
                mapOf("path" to tempFile.absolutePath, "size_bytes" to imageData.size, "filename" to filename))

            // 2. Crée WorkRequest
            val workData = Data.Builder()
                .putString("image_path", tempFile.absolutePath)
                .putString("filename", filename)
                .putString("query_params", queryParams)
                .putString("source_uri", sourceUri)  // Passe sourceUri au Worker
                .build()

            val constraints = buildConstraints()

            // 3. Détecte si burst mode (beaucoup de photos en attente)
            val pendingCount = UploadStatusTracker.getPendingCount()
            // Burst mode needs more than 10 FRESH uploads already QUEUED or IN_PROGRESS, counted
            // before this one is tracked: 11 waiting gives expedited, 10 does not. Backlog uploads
            // never count toward this total and are never expedited.
            var expedited = pendingCount > 10 && !background

            // 4. Crée requête WorkManager
            val workRequestBuilder = OneTimeWorkRequestBuilder<PhotoUploadWorker>()
                .setInputData(workData)
                .setConstraints(constraints)
                .addTag("photo_upload")
                // Tag de queue fresh/backlog
                .addTag(if (background) "photo_upload_backlog" else "photo_upload_fresh")
                // The gallery finds a photo's upload by its filename.
                .addTag(filename)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10_000L,
                    TimeUnit.MILLISECONDS
                )

            // Si burst mode → expedited (exécution immédiate prioritaire)
            if (expedited) {
                // If the expedited quota is used up, the request still runs as ordinary work
                // instead of being refused.
                workRequestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "enqueueUpload", "burst_mode_detected",
                    mapOf("pending_count" to pendingCount, "expedited" to true))
            }

            // Retries back off exponentially from 10 s, roughly 10 s, 20 s, 40 s and so on, and
            // wait for any connected network.
            val uploadWork = workRequestBuilder.build()

            // 5. Enqueue via WorkManager
            val uniqueWorkName = "photo_upload_${System.currentTimeMillis()}_${filename.hashCode()}"
            // The name holds the current millisecond and the filename hash, so KEEP only drops
            // this request if the same name is enqueued in the same millisecond with the same
            // hash.
            val operation = WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, uploadWork)

            // 6. Track upload status
            UploadStatusTracker.trackUpload(
                filename,
                UploadStatusTracker.State.QUEUED,
                origin = if (background) UploadStatusTracker.Origin.BACKLOG else UploadStatusTracker.Origin.FRESH
            )

            // 7. Vérifie que l'enqueue a réussi (timeout rapide)
            try {
                // The upload is already tracked as QUEUED at this point, and this call blocks the
                // caller for up to 2 s. A timeout is only logged: the entry stays QUEUED, the temp
                // file is kept and nothing falls back. Any other failure overwrites QUEUED with
                // FAILED.
                operation.result.get(2, TimeUnit.SECONDS)

                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "enqueueUpload", "upload_enqueued_confirmed",
                    mapOf("filename" to filename, "work_id" to uploadWork.id.toString(), "queue" to uniqueWorkName))

            } catch (timeoutEx: TimeoutException) {
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "enqueueUpload", "upload_enqueue_timeout",
                    mapOf("filename" to filename, "warning" to "workmanager_slow_response"))

            } catch (e: Exception) {
                // 8. Enqueue rejeté → tracking FAILED + fallback immédiat vers PENDING
                UploadStatusTracker.trackUpload(filename, UploadStatusTracker.State.FAILED, error = "workmanager_rejected: ${e.message}")

                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "enqueueUpload", "upload_enqueue_rejected",
                    mapOf("filename" to filename, "error" to "${e.message}"))

                // FALLBACK: Move vers pending/ pour éviter perte photo (sauf si déjà dans pending/)
                if (sourceUri == null) {
                    // The fallback saves from the in-memory bytes, not from the temp file, and
                    // never deletes the temp file. Uploads that carry a sourceUri get no copy and
                    // stay FAILED.
                    moveToPendingImmediately(context, imageData, filename, queryParams)
                }
            }

        } catch (e: Exception) {
            // Failures while writing the temp file or building the request end here, before
            // anything is tracked, so no fallback runs.
            ExceptionHandler.handle(context, "UploadEnqueuer", "enqueue upload", e)
        }
    }

    /**
     * Crée un fichier temporaire pour l'image
     */
    private fun createTempImageFile(context: Context, imageData: ByteArray, originalFilename: String): File {
        // The millisecond prefix keeps repeated filenames in separate temp files. Two calls in the
        // same millisecond with the same name write to one path, and writeBytes overwrites it.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(Date())
        // Cleanup only matches the temp_ prefix with a .jpg suffix, so only original names ending
        // in .jpg can be removed later.
        val tempFileName = "temp_${timestamp}_$originalFilename"
        val tempFile = File(context.cacheDir, tempFileName)

        tempFile.writeBytes(imageData)

        return tempFile
    }

    /**
     * Construit les constraints pour WorkManager
     * (réseau requis)
     */
    private fun buildConstraints(): Constraints {
        return Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }

    /**
     * FALLBACK: Move photo vers pending/ immédiatement
     *
     * Utilisé si WorkManager rejette l'enqueue.
     *
     * Utilise ImageRepository.saveImage() pour sauvegarder dans StorageType.PENDING.
     * Si échec, log d'erreur.
     */
    private fun moveToPendingImmediately(
        context: Context,
        imageData: ByteArray,
        filename: String,
        queryParams: String
    ): Boolean {
        return try {
            val repository = ImageRepository.getInstance(context)
            val result = repository.saveImage(imageData, filename, ImageRepository.Companion.StorageType.PENDING,
                ServerUrlBuilder.photoTakenAtMs(queryParams))

            // Origin is not passed, so PENDING keeps the origin recorded at enqueue time. The
            // result is true only when the repository reports success.
            if (result.success) {
                // Status tracking
                UploadStatusTracker.trackUpload(
                    filename,
                    UploadStatusTracker.State.PENDING
                )

                // Stats tracking
                Bx5DailyAggregator.recordParkedToPending()

                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "moveToPendingImmediately", "photo_moved_to_pending_immediately",
                    mapOf("filename" to filename, "reason" to "workmanager_rejected", "size_bytes" to imageData.size, "uri" to result.uri.toString()))

                true
            } else {
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "moveToPendingImmediately", "save_to_pending_failed",
                    mapOf("filename" to filename, "error" to "${result.error}"))

                false
            }
        } catch (e: Exception) {
            ExceptionHandler.handle(context, "UploadEnqueuer", "move to pending immediately", e)
            false
        }
    }

    /**
     * Nettoie les fichiers temporaires orphelins
     *
     * Les fichiers temp_*.jpg sont supprimés si plus vieux que 24h
     */
    fun cleanupOrphanedTempFiles(context: Context) {
        try {
            var deleted = 0
            var totalBytes = 0L
            val now = System.currentTimeMillis()

            // listFiles returns null when cacheDir cannot be listed, and then nothing is deleted.
            context.cacheDir.listFiles()?.forEach { file ->
                // Fichiers temp_* crées par UploadEnqueuer
                if (file.name.startsWith("temp_") && file.name.endsWith(".jpg")) {
                    val ageMs = now - file.lastModified()

                    // Plus vieux que 24h = orphelin
                    if (ageMs > 24 * 60 * 60 * 1000) {
                        // Read the size before deleting, because it cannot be read afterwards.
                        // Only successful deletions are counted.
                        val size = file.length()
                        if (file.delete()) {
                            deleted++
                            totalBytes += size

                            MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "cleanupOrphanedTempFiles", "orphaned_temp_file_deleted",
                                mapOf("filename" to file.name, "age_hours" to ageMs / (60 * 60 * 1000), "size_bytes" to size))
                        }
                    }
                }
            }

            if (deleted > 0) {
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "cleanupOrphanedTempFiles", "cleanup_complete",
                    mapOf("deleted_count" to deleted, "deleted_bytes" to totalBytes))
            }

        } catch (e: Exception) {
            ExceptionHandler.handle(context, "UploadEnqueuer", "cleanup orphaned temp files", e)
        }
    }
}
