package com.tallevo.android.ui

/** Callback that reopens the manual forfait prompt with the same identifiers. */
fun MainActivity.promptManualForfaitCallback(
    iccid: String?,
    imei: String?,
    msisdn: String?,
): () -> Unit = {
    promptManualForfait(iccid, imei, msisdn)
}
