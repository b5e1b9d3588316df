/*
 * Enumerates the states a BLE link can be reported as being in.
 */
package com.tallevo.android.ble

enum class BleConnectionState {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED,
    PAIRING,
    ERROR
}
