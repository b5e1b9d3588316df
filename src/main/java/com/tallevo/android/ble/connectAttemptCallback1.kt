package com.tallevo.android.ble

/**
 * State becomes CONNECTED before waiters resume, so they observe it already set.
 */
private val connectAttemptCallback1: () -> Unit = { BleManager._connectionState.value = BleConnectionState.CONNECTED; BleManager.connectDeferred?.complete(Unit) }
