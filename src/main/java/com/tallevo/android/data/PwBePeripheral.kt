/*
 * Holds one peripheral's id, connected flag and last-seen time as an immutable value.
 */
package com.tallevo.android.data

data class PwBePeripheral(
    val id: String,
    val connected: Boolean,
    val lastSeen: Long
)
