package com.tallevo.android.smart

/** One detector hit: COCO class, confidence, and centre/size box. */
data class Detection(val cocoClass: Int, val confidence: Float, val cx: Float, val cy: Float, val w: Float, val h: Float) {
    val kind get() = ObjectKind.of(cocoClass)
    /**
     * Converts centre and size to edges: cx 50 and w 20 give left 40 and right 60.
     */
    fun box() =
        Box((cx - w / 2).toDouble(), (cy - h / 2).toDouble(), (cx + w / 2).toDouble(), (cy + h / 2).toDouble())
}
