package com.tallevo.android.ble

import kotlinx.coroutines.CompletableDeferred

/**
 * Returns true at once when deferred is null; otherwise suspends until completion.
 */
private suspend fun awaitGattStep2(deferred: CompletableDeferred<Unit>?): Boolean { deferred?.await(); return true }
