package com.tallevo.android.ui

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.tallevo.android.R
import com.tallevo.android.util.NetworkManager

/**
  * Box network screen: the operator and Wi-Fi state as [NetworkManager] reads them, and the
  * system screens where mobile data and Wi-Fi are switched.
  */
class BoxNetworkActivity : AppCompatActivity() {

    private lateinit var operatorInfoText: TextView
    private lateinit var wifiInfoText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_network)
        operatorInfoText = findViewById(R.id.operatorInfoText)
        wifiInfoText = findViewById(R.id.wifiInfoText)
        findViewById<MaterialButton>(R.id.btnToggleData).setOnClickListener {
            if (!NetworkManager.openMobileDataSettings(this)) {
                Toast.makeText(this, R.string.box_net_data_settings_unavailable, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<MaterialButton>(R.id.btnWifiSettings).setOnClickListener { NetworkManager.openWifiSettings(this) }
    }

    override fun onResume() {
        super.onResume()
        // Back from a settings screen: the lock-task allowlist is narrowed again.
        NetworkManager.restoreLockTaskAllowListIfPending(this)
        val cell = NetworkManager.getCellularInfo(this)
        operatorInfoText.text = listOf(
            "operator" to cell.operatorName, "sim" to cell.simOperatorName, "network" to cell.networkType,
            "data" to "${cell.dataState} (enabled=${cell.dataEnabled})", "roaming" to cell.roaming,
            "sim state" to cell.signalDescription, "apn" to cell.overrideApn
        ).joinToString("\n") { "${it.first}: ${it.second}" }
        val wifi = NetworkManager.getWifiInfo(this)
        wifiInfoText.text = listOf(
            "enabled" to wifi.enabled, "connected" to wifi.connected, "ssid" to wifi.ssid, "bssid" to wifi.bssid,
            "ip" to wifi.ipAddress, "link" to "${wifi.linkSpeedMbps} Mbps", "rssi" to "${wifi.rssiDbm} dBm"
        ).joinToString("\n") { "${it.first}: ${it.second}" }
    }
}
