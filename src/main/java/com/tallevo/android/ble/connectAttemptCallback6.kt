package com.tallevo.android.ble

/**
 * The Int argument is deliberately ignored, so this callback has no effect.
 */
private val connectAttemptCallback6: (Int) -> Unit = { _ -> }
