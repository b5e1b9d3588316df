package com.tallevo.android.provisioning

import com.tallevo.android.nfc.NfcManager
import com.tallevo.android.nfc.NfcTagParser

/**
 * State of the box initialisation wizard (InitializeBoxActivity): box identity, then battery,
 * each from a tag or typed by hand, then the PW-BE link. Pure state: nothing is stored here,
 * [BoxInitialization] commits the accepted identity.
 */
class BoxInitFlow {

    enum class Step { BOX_IDENTITY, BATTERY, PWBE_LINK, DONE }

    enum class Source { TAG, MANUAL }

    sealed class Outcome {
        object Accepted : Outcome()
        data class Rejected(val reason: String) : Outcome()
    }

    var step: Step = Step.BOX_IDENTITY
        private set
    var box: NfcManager.NfcTagData? = null
        private set
    var battery: NfcManager.BatteryTagData? = null
        private set
    var boxSource: Source? = null
        private set
    var batterySource: Source? = null
        private set

    /** The link may start once both identities are accepted and the link is not done yet. */
    val canLinkPwBe: Boolean
        get() = step == Step.PWBE_LINK && box != null && battery != null

    val isDone: Boolean
        get() = step == Step.DONE

    /** A tag read at the current step: a box tag in step 1, a battery tag in step 2. */
    fun submitTag(result: NfcManager.TagReadResult?): Outcome = when {
        result == null -> Outcome.Rejected("Unreadable tag (no box or battery record).")
        step == Step.BOX_IDENTITY -> when (result) {
            is NfcManager.TagReadResult.Box -> acceptBox(
                NfcTagParser.validateBox(
                    result.data.tNumber, result.data.imei, result.data.housingVersion,
                    result.data.creationDate, strictHousing = false,
                ),
                Source.TAG,
            )
            is NfcManager.TagReadResult.Battery -> Outcome.Rejected("This is a battery tag: scan the box tag first.")
        }
        step == Step.BATTERY -> when (result) {
            is NfcManager.TagReadResult.Battery -> acceptBattery(
                NfcTagParser.validateBattery(
                    result.data.id, result.data.nominalCapacityMah, result.data.nominalVoltage,
                    result.data.chemistry, result.data.receptionDate,
                ),
                Source.TAG,
            )
            is NfcManager.TagReadResult.Box -> Outcome.Rejected("This is a box tag: scan the battery tag.")
        }
        else -> Outcome.Rejected("No tag is expected at this step.")
    }

    fun submitBoxManual(tNumber: String, imei: String, hwVersion: String): Outcome {
        if (step != Step.BOX_IDENTITY) return Outcome.Rejected("The box identity is already set.")
        val t = NfcTagParser.normalizeTNumber(tNumber)
            ?: return Outcome.Rejected("Invalid T number (expected T-XXXX, 4 digits).")
        return acceptBox(NfcTagParser.validateBox(t, imei, hwVersion), Source.MANUAL)
    }

    fun submitBatteryManual(
        id: String,
        capacity: Int?,
        voltage: Double?,
        chemistry: String,
        date: String,
    ): Outcome {
        if (step != Step.BATTERY) return Outcome.Rejected("The battery is not expected at this step.")
        // Bare digits are taken as the battery number ("42" → R-00000042).
        val batteryId = NfcTagParser.batteryIdFromNumber(id) ?: id
        return acceptBattery(NfcTagParser.validateBattery(batteryId, capacity, voltage, chemistry, date), Source.MANUAL)
    }

    /** The PW-BE answered under the box's identity: the wizard is complete. */
    fun markLinked() {
        if (canLinkPwBe) step = Step.DONE
    }

    private fun acceptBox(result: Result<NfcManager.NfcTagData>, source: Source): Outcome =
        result.fold(
            onSuccess = { box = it; boxSource = source; step = Step.BATTERY; Outcome.Accepted },
            onFailure = { Outcome.Rejected(it.message ?: "Invalid box identity.") },
        )

    private fun acceptBattery(result: Result<NfcManager.BatteryTagData>, source: Source): Outcome =
        result.fold(
            onSuccess = { battery = it; batterySource = source; step = Step.PWBE_LINK; Outcome.Accepted },
            onFailure = { Outcome.Rejected(it.message ?: "Invalid battery.") },
        )
}
