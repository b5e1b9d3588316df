package com.tallevo.android.ui

import com.tallevo.android.R
import com.tallevo.android.util.DeviceHardwareInfo
import com.tallevo.android.util.ForfaitAssignmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Lit le numéro de téléphone via `DeviceHardwareInfo.queryMsisdnViaUssd` lorsqu'aucun
 * MSISDN ni saisie manuelle n'est fourni, puis délègue l'appairage du forfait à
 * [ForfaitAssignmentManager] et affiche le résultat.
 */
suspend fun MainActivity.runForfaitAssignment(
    msisdn: String?,
    manualForfaitId: Int?,
    manualPhone: String?,
    token: String,
    iccid: String,
    imei: String
) {
    val phoneArg = if (msisdn != null || manualForfaitId != null || manualPhone != null) {
        msisdn
    } else {
        DeviceHardwareInfo.queryMsisdnViaUssd(this)
    }

    val outcome = ForfaitAssignmentManager.assign(
        token,
        iccid,
        imei,
        phoneArg,
        manualForfaitId,
        manualPhone
    )

    binding.btnAssignForfait.isEnabled = true
    binding.btnAssignForfait.text = getString(R.string.assign_forfait_button)

    when (outcome) {
        is ForfaitAssignmentManager.Outcome.Success -> {
            // Mémorise le forfait courant pour cet ICCID.
            ForfaitAssignmentManager.recordAssignment(this, iccid, outcome.forfaitId)
            val msg = when {
                outcome.alreadyAssigned ->
                    getString(
                        R.string.assign_forfait_already,
                        outcome.forfaitId,
                        outcome.deviceId
                    )
                outcome.previousForfaitId != null ->
                    getString(
                        R.string.assign_forfait_success_replaced,
                        outcome.forfaitId,
                        outcome.deviceId,
                        outcome.previousForfaitId
                    )
                else ->
                    getString(
                        R.string.assign_forfait_success,
                        outcome.forfaitId,
                        outcome.deviceId
                    )
            }
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.assign_forfait_confirm_title))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), null)
                .show()
        }
        is ForfaitAssignmentManager.Outcome.NeedManualForfait -> {
            promptManualForfait(iccid, imei, phoneArg)
        }
        is ForfaitAssignmentManager.Outcome.Failure -> {
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.assign_forfait_failed_title))
                .setMessage(
                    getString(
                        R.string.assign_forfait_failed_message,
                        outcome.step,
                        outcome.message
                    )
                )
                .setPositiveButton(getString(R.string.ok), null)
                .show()
        }
    }
}
