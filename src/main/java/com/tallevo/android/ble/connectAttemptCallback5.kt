package com.tallevo.android.ble

/**
 * Does nothing when null; later completions of an already-completed deferred are ignored.
 */
private val connectAttemptCallback5: () -> Unit = { BleManager.notifySetupDeferred?.complete(Unit) }
