package com.tallevo.android.repository

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.tallevo.android.util.MasterLogger

/**
 * The photos kept on the phone, in the shared gallery under Pictures/TALLEVO/<folder>
 * (MediaStore rows with RELATIVE_PATH "Pictures/TALLEVO/keep/" or "…/pending/").
 */
class ImageRepository private constructor(context: Context) {

    private val appContext = context.applicationContext

    companion object {
        @Volatile private var instance: ImageRepository? = null

        fun getInstance(context: Context): ImageRepository =
            instance ?: synchronized(this) {
                instance ?: ImageRepository(context).also { instance = it }
            }

        /** The gallery folders: KEEP for photos kept on the box, PENDING for photos waiting to be sent. */
        enum class StorageType(val folder: String) { KEEP("keep"), PENDING("pending") }

        /** Gallery folder of all TALLEVO photos, below Pictures. */
        const val ROOT_FOLDER = "TALLEVO"
    }

    /** Result of [saveImage]: the MediaStore row on success, the reason otherwise. */
    data class SaveResult(val success: Boolean, val uri: Uri? = null, val error: String? = null)

    /** One stored photo. */
    data class PhotoInfo(val uri: Uri, val filename: String, val timestamp: Long, val size: Long)

    private fun relativePath(type: StorageType): String =
        "${Environment.DIRECTORY_PICTURES}/$ROOT_FOLDER/${type.folder}/"

    /** Store a JPEG in the folder of [storageType], taken at [takenAtMs]. Blocking. */
    fun saveImage(imageData: ByteArray, filename: String, storageType: StorageType, takenAtMs: Long = System.currentTimeMillis()): SaveResult {
        val resolver = appContext.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath(storageType))
            put(MediaStore.Images.Media.DATE_TAKEN, takenAtMs)
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        var uri: Uri? = null
        return try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return SaveResult(false, error = "MediaStore insert returned null")
            val out = resolver.openOutputStream(uri) ?: throw IllegalStateException("no output stream for $uri")
            out.use { it.write(imageData) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            MasterLogger.log(
                MasterLogger.Level.INFO, MasterLogger.Component.FILE_MANAGER, "saveImage", "image_saved",
                mapOf("filename" to filename, "storage" to storageType.folder, "bytes" to imageData.size, "uri" to uri.toString()),
            )
            SaveResult(true, uri)
        } catch (e: Exception) {
            // A half-written row is removed so the gallery never shows an empty photo.
            uri?.let { runCatching { resolver.delete(it, null, null) } }
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.FILE_MANAGER, "saveImage", "image_save_failed",
                mapOf("filename" to filename, "storage" to storageType.folder, "error" to (e.message ?: e.javaClass.simpleName)),
            )
            SaveResult(false, error = e.message ?: e.javaClass.simpleName)
        }
    }

    /** The photos of one folder, newest first. */
    fun listPhotos(storageType: StorageType): List<PhotoInfo> {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.SIZE,
        )
        val out = ArrayList<PhotoInfo>()
        try {
            appContext.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                "${MediaStore.Images.Media.RELATIVE_PATH} = ? AND ${MediaStore.Images.Media.IS_PENDING} = 0",
                arrayOf(relativePath(storageType)),
                "${MediaStore.Images.Media.DATE_TAKEN} DESC",
            )?.use { c ->
                val id = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val name = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val taken = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
                val added = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                val size = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                while (c.moveToNext()) {
                    // DATE_TAKEN is in ms; DATE_ADDED (seconds) stands in when it is missing.
                    val ts = if (!c.isNull(taken)) c.getLong(taken) else c.getLong(added) * 1000
                    out += PhotoInfo(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(id)),
                        c.getString(name),
                        ts,
                        c.getLong(size),
                    )
                }
            }
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.FILE_MANAGER, "listPhotos", "image_list_failed",
                mapOf("storage" to storageType.folder, "error" to (e.message ?: e.javaClass.simpleName)),
            )
        }
        return out.sortedByDescending { it.timestamp }
    }

    /** The bytes of a stored photo, or null when it can't be read. */
    fun loadImageBytes(uri: Uri): ByteArray? =
        runCatching { appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()

    /** Delete a stored photo; true when a row was removed. */
    fun deletePhoto(uri: Uri): Boolean = try {
        appContext.contentResolver.delete(uri, null, null) > 0
    } catch (e: Exception) {
        MasterLogger.log(
            MasterLogger.Level.ERROR, MasterLogger.Component.FILE_MANAGER, "deletePhoto", "image_delete_failed",
            mapOf("uri" to uri.toString(), "error" to (e.message ?: e.javaClass.simpleName)),
        )
        false
    }
}
