package com.tallevo.android.ui

import android.widget.EditText
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.ExceptionHandler

/**
 * Envoi du code MFA saisi. `verificationToken` est réutilisé tel quel ; en cas d'exception
 * le résultat est traité comme injoignable.
 */
suspend fun MainActivity.submitMfaCode(
    codeInput: EditText,
    verificationToken: String,
    username: String
) {
    val outcome = try {
        AdminAuthManager.verifyMfaCode(codeInput.text.toString().trim(), verificationToken)
    } catch (e: Exception) {
        ExceptionHandler.handle(
            this@submitMfaCode, "MainActivity", "Admin MFA verification", e
        )
        AdminAuthManager.Outcome.Unreachable(e.javaClass.simpleName)
    }
    handleAuthOutcome(outcome, username)
}
