package com.tallevo.android.smart

/**
 * One object found in a frame.
 */
data class SmartObject(
    /** COCO class id. */
    val cocoClass: Int,
    val confidence: Float,
    val box: Box,
    val selected: Boolean,
    /** Resolved vehicle type, if any. */
    val vehicle: String? = null,
) {
    /**
     * Recomputed on each read, and outside the constructor, so equals and copy ignore it.
     */
    val kind: ObjectKind? get() = ObjectKind.of(cocoClass)

    /** The settings key for the class, or a generated one for unknown classes. */
    val key: String get() = SmartSettings.KEY_BY_COCO[cocoClass] ?: "class$cocoClass"
}
