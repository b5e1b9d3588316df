package com.tallevo.android.ui

import com.tallevo.android.util.MasterLogger

private suspend fun NfcManagerActivity.fetchAndShowT(imei: String) {
    val result = fetchTFromServer(imei)

    runOnUiThread {
        binding.progressBar.visibility = android.view.View.GONE
        binding.btnFetchTFromServer.isEnabled = true

        result.fold(
            onSuccess = { tNumber ->
                fetchedTNumber = tNumber
                binding.tvFetchedT.text = "T_NUMBER: $tNumber"
                binding.tvFetchedT.setTextColor(getColor(android.R.color.holo_green_dark))
                binding.btnFlashTag.isEnabled = true
                setFlashStatus("T fetched: $tNumber\nYou can now flash the tag.", isSuccess = true)
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "NfcManagerActivity",
                    "t_fetched",
                    mapOf("t_number" to tNumber)
                )
            },
            onFailure = { e ->
                fetchedTNumber = null
                binding.tvFetchedT.text = "T_NUMBER: not fetched"
                binding.tvFetchedT.setTextColor(getColor(android.R.color.darker_gray))
                binding.btnFlashTag.isEnabled = false
                setFlashStatus("Error: ${e.message}", isError = true)
            }
        )
    }
}
