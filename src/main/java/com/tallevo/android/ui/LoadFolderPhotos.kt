package com.tallevo.android.ui

import android.os.Environment
import java.io.File

/** Photo scan for one `TALLEVO/<folder>` directory. */
fun MainActivity.loadFolderPhotos(folderName: String): Array<File> {
    val picturesDir = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES
    )
    val tallevoPhotosRoot = File(picturesDir, "TALLEVO")
    val targetDir = File(tallevoPhotosRoot, folderName)
    // A missing folder means no photos, not an error.
    if (!targetDir.exists()) return emptyArray()
    // Matches jpg/jpeg files in any case; a null listing, such as an unreadable path, becomes
    // empty.
    return targetDir.listFiles { file ->
        file.isFile && (file.extension.equals("jpg", true) || file.extension.equals("jpeg", true))
    } ?: emptyArray()
}
