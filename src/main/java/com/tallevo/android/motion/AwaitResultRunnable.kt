package com.tallevo.android.motion

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellableContinuation

private class AwaitResultRunnable<T>(
    private val continuation: CancellableContinuation<T>,
    private val future: ListenableFuture<T>,
) : Runnable {
    override fun run() {
        try {
            // Checked so a continuation already cancelled or resumed is never resumed again; a
            // failing get() resumes with its exception.
            if (continuation.isActive) {
                continuation.resumeWith(Result.success(future.get()))
            }
        } catch (exception: Exception) {
            if (continuation.isActive) {
                continuation.resumeWith(Result.failure(exception))
            }
        }
    }
}
