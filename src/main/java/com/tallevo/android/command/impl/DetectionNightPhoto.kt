package com.tallevo.android.command.impl

/** Night-photo capture choice for detection events. */
object DetectionNightPhoto {
    const val CLEAN_ISO_MAX = 800

    const val CLEAN_SHUTTER_MAX_NS = 1_000_000_000L

    /**
     * Only this exact, case-sensitive token selects merged; null never does.
     */
    const val TRADE = "hdr"

    /** True when the choice selects the merged "hdr" capture. */
    fun merged(choice: String?): Boolean = choice == TRADE
}
