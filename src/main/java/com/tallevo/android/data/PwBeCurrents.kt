package com.tallevo.android.data

/**
 * Battery, external and core currents (wire keys `bat`, `ext`, `core`).
 */
data class PwBeCurrents(
    val bat: Float,
    val ext: Float,
    val core: Float
)
