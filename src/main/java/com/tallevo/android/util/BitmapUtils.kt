package com.tallevo.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/** Bitmap loading for the photo screens. */
object BitmapUtils {

    /**
     * Decode a whole photo, given as a content:// URI or a file path; null when it can't be
     * read. Blocking: call it off the main thread.
     */
    fun loadFullResolutionImage(context: Context, uri: String): Bitmap? = try {
        val parsed = Uri.parse(uri)
        if (parsed.scheme == "content" || parsed.scheme == "file" || parsed.scheme == "android.resource") {
            context.contentResolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it) }
        } else {
            BitmapFactory.decodeFile(uri)
        }
    } catch (e: Exception) {
        MasterLogger.log(
            MasterLogger.Level.ERROR, MasterLogger.Component.UI, "loadFullResolutionImage", "bitmap_load_failed",
            mapOf("uri" to uri, "error" to (e.message ?: e.javaClass.simpleName)),
        )
        null
    }
}
