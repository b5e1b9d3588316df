package com.tallevo.android.ui

import android.nfc.NfcAdapter
import com.tallevo.android.R
import com.tallevo.android.util.AdminAuthManager
import com.tallevo.android.util.MasterLogger
import com.google.android.material.dialog.MaterialAlertDialogBuilder

private suspend fun NfcManagerActivity.authenticateBadge(
    username: String,
    password: String,
    adapter: NfcAdapter,
    validity: Int
) {
    // Vérifie le compte avant d'armer l'écriture du badge ; hors ligne, l'utilisateur
    // peut choisir de continuer quand même.
    val outcome = try {
        AdminAuthManager.authenticate(username, password)
    } catch (e: Exception) { AdminAuthManager.Outcome.Unreachable(e.javaClass.simpleName) }
    when (outcome) {
        is AdminAuthManager.Outcome.Granted -> armBadgeWriter(adapter, outcome.username, password, validity)
        is AdminAuthManager.Outcome.MfaRequired -> armBadgeWriter(adapter, username, password, validity)
        is AdminAuthManager.Outcome.Denied -> {
            binding.btnFlashBadge.isEnabled = true
            setBadgeStatus(getString(R.string.badge_verify_denied), isError = true)
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SECURITY, "badge_flash", "badge_account_refused", mapOf("user" to username, "reason" to outcome.reason, "tag" to "NfcManagerActivity"))
        }
        is AdminAuthManager.Outcome.Unreachable -> MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.badge_offline_title))
            .setMessage(getString(R.string.badge_offline_message))
            .setPositiveButton(getString(R.string.badge_offline_proceed)) { _, _ ->
                armBadgeWriter(adapter, username, password, validity)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                binding.btnFlashBadge.isEnabled = true
                setBadgeStatus("")
            }
            .setOnCancelListener {
                binding.btnFlashBadge.isEnabled = true
                setBadgeStatus("")
            }
            .show()
    }
}
