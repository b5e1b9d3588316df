/*
 * Turns a flat detection-model output into a short list of detections: decode picks the best class
 * for each anchor and drops weak or unmapped ones, then hands the rest to nms. nms uses iou to
 * drop lower-confidence boxes that overlap a kept box of the same class. The tensor is row-major,
 * with four box rows first and then one score row per class.
 */
package com.tallevo.android.smart

object YoloOutput {

    const val NMS_IOU = 0.7f
    const val MAX_DETECTIONS = 300

    /**
     * @param output  row-major [rows × anchors]; rows = 4 box values then one row per class
     * @param anchors the anchor count (the tensor's second dimension)
     */
    fun decode(output: FloatArray, anchors: Int, minConfidence: Float): List<Detection> {
        // Example: 18 values with anchors 3 gives rows 6, which is four box rows plus two classes;
        // a size that is not a multiple of anchors throws IllegalArgumentException.
        require(anchors > 0 && output.size % anchors == 0) {
            "Output size ${output.size} is not rows × $anchors"
        }
        val rows = output.size / anchors
        require(rows > 4) { "No class rows in the output" }

        val candidates = ArrayList<Detection>()
        for (anchor in 0 until anchors) {
            var bestClass = -1
            var bestScore = -1f
            for (cls in 0 until rows - 4) {
                // Anchor varies fastest, so with anchors 3, class 1 at anchor 2 is read from index
                // (4+1)*3+2 = 17.
                val score = output[(4 + cls) * anchors + anchor]
                if (score > bestScore) { bestScore = score; bestClass = cls }
            }
            // The comparison is strict, so a score exactly equal to minConfidence is kept.
            if (bestScore < minConfidence) continue
            // Classes for which ObjectKind.of returns null are dropped before NMS and never
            // suppress anything.
            if (ObjectKind.of(bestClass) == null) continue
            candidates.add(
                Detection(
                    cocoClass = bestClass,
                    confidence = bestScore,
                    cx = output[anchor],
                    cy = output[anchors + anchor],
                    w = output[2 * anchors + anchor],
                    h = output[3 * anchors + anchor],
                ),
            )
        }
        return nms(candidates)
    }

    /** Greedy per-class NMS. */
    fun nms(candidates: List<Detection>): List<Detection> {
        val kept = ArrayList<Detection>()
        // Highest confidence goes first, so a kept box always has at least the confidence of any
        // box it suppresses.
        for (candidate in candidates.sortedByDescending { it.confidence }) {
            val suppressed = kept.any {
                it.cocoClass == candidate.cocoClass && iou(it.box(), candidate.box()) > NMS_IOU
            }
            if (!suppressed) kept.add(candidate)
            // Stops once MAX_DETECTIONS boxes are kept, and the remaining lower-confidence
            // candidates are ignored.
            if (kept.size >= MAX_DETECTIONS) break
        }
        return kept
    }

    fun iou(a: Box, b: Box): Double {
        val interLeft   = maxOf(a.left, b.left)
        val interTop    = maxOf(a.top, b.top)
        val interRight  = minOf(a.right, b.right)
        val interBottom = minOf(a.bottom, b.bottom)
        val interW = interRight - interLeft
        val interH = interBottom - interTop
        // Boxes that are disjoint or only touch along an edge score 0.
        if (interW <= 0 || interH <= 0) return 0.0
        val inter = interW * interH
        val union = a.width * a.height + b.width * b.height - inter
        // Guards against zero-area boxes, which would otherwise divide by zero.
        return if (union <= 0) 0.0 else inter / union
    }
}
