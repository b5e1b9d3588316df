package com.tallevo.stubs.phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric does not
 * have; the start and the tests register it: rows in memory, files in a temporary folder. It answers the calls ImageRepository and
 * VideoRepository make: insert, update, delete and query by `column = ?` selections, openFile.
 */
class MediaStoreStandIn : ContentProvider() {

    private val rows = LinkedHashMap<Long, MutableMap<String, Any?>>()
    private var nextId = 1L
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(System.getProperty("java.io.tmpdir"), "mediastore-${System.nanoTime()}").apply { mkdirs() }
        return true
    }

    private fun collection(uri: Uri) = uri.pathSegments.take(3).joinToString("/")

    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    private fun file(id: Long) = File(dir, id.toString())

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val row = HashMap<String, Any?>()
        values?.keySet()?.forEach { row[it] = values.get(it) }
        row[MediaStore.MediaColumns._ID] = id
        row["collection"] = collection(uri)
        row[MediaStore.MediaColumns.DATE_ADDED] = System.currentTimeMillis() / 1000
        rows[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = idOf(uri)?.let { rows[it] } ?: return 0
        values?.keySet()?.forEach { row[it] = values.get(it) }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = idOf(uri) ?: return 0
        file(id).delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val args = selectionArgs?.toMutableList() ?: mutableListOf()
        val tests = selection?.split(" AND ")?.map { term ->
            val (col, v) = term.split("=").map { it.trim() }
            col to if (v == "?") args.removeAt(0) else v
        }.orEmpty()
        var found = rows.values.filter { it["collection"] == collection(uri) }
            .filter { row -> tests.all { (col, v) -> row[col]?.toString() == v } }
        idOf(uri)?.let { id -> found = found.filter { it[MediaStore.MediaColumns._ID] == id } }
        val sortCol = sortOrder?.substringBefore(' ')
        if (sortCol != null) found = found.sortedByDescending { (it[sortCol] as? Number)?.toLong() ?: 0L }
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        val cursor = MatrixCursor(columns)
        for (row in found) {
            val id = row[MediaStore.MediaColumns._ID] as Long
            cursor.addRow(columns.map { if (it == MediaStore.MediaColumns.SIZE) file(id).length() else row[it] })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = requireNotNull(idOf(uri)) { "no row in $uri" }
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
}
