package com.tallevo.android.ui

import java.io.File

/** Actually delete the captured photos. */
suspend fun MainActivity.deletePhotosFromFolder(files: Array<File>, folderName: String) {
    // Deletion and logging happen in performPhotoDeletion; this only passes the arguments through.
    performPhotoDeletion(files, folderName)
}
