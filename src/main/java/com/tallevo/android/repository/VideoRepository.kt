package com.tallevo.android.repository

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.MediaStore
import com.tallevo.android.util.MasterLogger

/**
 * The videos recorded on the phone, in the shared gallery under Movies/TALLEVO
 * (MediaStore rows, hidden while they are being recorded).
 */
class VideoRepository private constructor(context: Context) {

    private val appContext = context.applicationContext

    companion object {
        @Volatile private var instance: VideoRepository? = null

        fun getInstance(context: Context): VideoRepository =
            instance ?: synchronized(this) {
                instance ?: VideoRepository(context).also { instance = it }
            }

        private val RELATIVE_PATH = "${Environment.DIRECTORY_MOVIES}/TALLEVO/"
    }

    /** A video being recorded: its hidden MediaStore row and the open file to write. */
    class Recording(val uri: Uri, val filename: String, val descriptor: ParcelFileDescriptor)

    /** One published video. */
    data class VideoInfo(val uri: Uri, val filename: String, val timestamp: Long, val durationMs: Long?)

    /** Free bytes on the shared storage the videos are written to. */
    fun freeBytes(): Long = runCatching {
        StatFs(Environment.getExternalStorageDirectory().absolutePath).availableBytes
    }.getOrDefault(0L)

    /** A new hidden video file named [name], or null when it can't be created. */
    fun create(name: String): Recording? {
        val resolver = appContext.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.RELATIVE_PATH, RELATIVE_PATH)
            put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        var uri: Uri? = null
        return try {
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            val pfd = resolver.openFileDescriptor(uri, "w") ?: throw IllegalStateException("no descriptor for $uri")
            Recording(uri, name, pfd)
        } catch (e: Exception) {
            uri?.let { runCatching { resolver.delete(it, null, null) } }
            MasterLogger.log(
                MasterLogger.Level.ERROR, MasterLogger.Component.FILE_MANAGER, "createVideo", "video_create_failed",
                mapOf("filename" to name, "error" to (e.message ?: e.javaClass.simpleName)),
            )
            null
        }
    }

    /** Drop a recording: close its file and delete its row. */
    fun discard(recording: Recording) {
        runCatching { recording.descriptor.close() }
        runCatching { appContext.contentResolver.delete(recording.uri, null, null) }
    }

    /** Close the recording and make it visible in the gallery; false when that fails. */
    fun publish(recording: Recording): Boolean = try {
        recording.descriptor.close()
        appContext.contentResolver.update(
            recording.uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null,
        )
        true
    } catch (e: Exception) {
        MasterLogger.log(
            MasterLogger.Level.ERROR, MasterLogger.Component.FILE_MANAGER, "publishVideo", "video_publish_failed",
            mapOf("filename" to recording.filename, "error" to (e.message ?: e.javaClass.simpleName)),
        )
        false
    }

    /** The published videos, newest first. */
    fun list(): List<VideoInfo> {
        val out = ArrayList<VideoInfo>()
        runCatching {
            appContext.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION,
                ),
                "${MediaStore.Video.Media.RELATIVE_PATH} = ? AND ${MediaStore.Video.Media.IS_PENDING} = 0",
                arrayOf(RELATIVE_PATH),
                "${MediaStore.Video.Media.DATE_TAKEN} DESC",
            )?.use { c ->
                val id = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val name = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val taken = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)
                val duration = c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                while (c.moveToNext()) {
                    out += VideoInfo(
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(id)),
                        c.getString(name),
                        c.getLong(taken),
                        if (c.isNull(duration)) null else c.getLong(duration),
                    )
                }
            }
        }
        return out.sortedByDescending { it.timestamp }
    }
}
