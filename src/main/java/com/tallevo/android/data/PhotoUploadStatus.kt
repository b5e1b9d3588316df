package com.tallevo.android.data

import android.net.Uri

/**
 * Status record for a photo's upload journey through the system
 */
data class PhotoUploadStatus(
    val uri: Uri,
    val filename: String,
    val timestamp: Long,
    val status: UploadState,
    val retryCount: Int = 0,
    val workId: String? = null,
    val errorMessage: String? = null,
    val durationMs: Long? = null     // duration in milliseconds, if known
)
