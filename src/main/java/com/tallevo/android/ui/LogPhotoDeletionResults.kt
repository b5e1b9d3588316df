package com.tallevo.android.ui

import android.provider.MediaStore
import com.tallevo.android.util.MasterLogger
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Deletes each photo through MediaStore, falling back to File.delete, and
 * logs the per-photo results and the totals.
 */
fun logPhotoDeletionResults(
    photosToDelete: Array<File>,
    folderName: String,
    deletedCount: Ref.IntRef,
    failedCount: Ref.IntRef,
    activity: MainActivity,
) {
    photosToDelete.forEach { photo ->
        try {
            // The MediaStore row is tried first; File.delete runs only when no row matched,
            // because of the short-circuit ||.
            val deleted = activity.contentResolver.delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "${MediaStore.Images.Media.DATA} = ?",
                arrayOf(photo.absolutePath),
            ) > 0 || photo.delete()
            if (deleted) {
                // The counters are Ref.IntRef so the caller sees the totals; they are only
                // incremented, never reset, so starting values carry over.
                deletedCount.element++
                MasterLogger.log(
                    MasterLogger.Level.DEBUG,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "performPhotoDeletion",
                    "photo_deleted",
                    mapOf(
                        "file" to photo.name,
                        "folder" to folderName,
                        "context" to activity.toString(),
                        "tag" to "MainActivity",
                    ),
                )
            } else {
                failedCount.element++
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "performPhotoDeletion",
                    "photo_delete_failed",
                    mapOf(
                        "file" to photo.name,
                        "folder" to folderName,
                        "reason" to "delete_returned_false",
                        "context" to activity.toString(),
                        "tag" to "MainActivity",
                    ),
                )
            }
        } catch (e: Exception) {
            // An exception counts as a failure, and the loop moves on to the next photo.
            failedCount.element++
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                "performPhotoDeletion",
                "photo_delete_exception",
                mapOf(
                    "file" to photo.name,
                    "folder" to folderName,
                    "error" to (e.message ?: "unknown"),
                    "context" to activity.toString(),
                    "tag" to "MainActivity",
                ),
            )
        }
    }
    // The summary is always logged, even for an empty array; total_count differs from deleted plus
    // failed if the counters started above zero.
    MasterLogger.log(
        MasterLogger.Level.INFO,
        MasterLogger.Component.SYSTEM_HEALTH,
        "performPhotoDeletion",
        "photos_deleted",
        mapOf(
            "folder" to folderName,
            "total_count" to photosToDelete.size,
            "deleted_count" to deletedCount.element,
            "failed_count" to failedCount.element,
            "context" to activity.toString(),
            "tag" to "MainActivity",
        ),
    )
}
