package com.tallevo.android.ui

import androidx.appcompat.app.AlertDialog
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.ExceptionHandler

/**
 * Authenticate the admin credentials, dismiss the progress dialog, and
 * hand the outcome back to [MainActivity].
 *
 * If authentication throws, the error is reported and an "Unreachable"
 * outcome carrying the exception's class name is used instead, so the
 * progress dialog is still dismissed.
 */
suspend fun MainActivity.authenticateAdminAndHandle(
    username: String,
    password: String,
    progress: AlertDialog,
) {
    // The dialog is closed only once the try/catch has produced an outcome, so it closes whether
    // authentication returned or threw.
    val outcome = try {
        AdminAuthManager.authenticate(username, password)
    } catch (e: Exception) {
        // The failure is reported first, because the caller only ever sees the Unreachable
        // outcome.
        ExceptionHandler.handle(
            this@authenticateAdminAndHandle,
            "MainActivity",
            "Admin authentication",
            e,
        )
        AdminAuthManager.Outcome.Unreachable(
            e.javaClass.simpleName,
        )
    }
    progress.dismiss()
    handleAuthOutcome(outcome, username)
}
