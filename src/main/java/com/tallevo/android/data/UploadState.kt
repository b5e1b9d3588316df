/*
 * Lists the states an upload can take, from pending through success.
 */
package com.tallevo.android.data

enum class UploadState {
    PENDING,
    UPLOADING,
    FAILED,
    FAILED_FINAL,
    SUCCESS
}
