package com.tallevo.android.motion

/**
 * Averages several grid frames to make one key frame. The packed bytes are
 * averaged one by one.
 */
internal class GridStack(depth: Int) {
    var depth: Int = depth.coerceIn(1, MAX_DEPTH)
        set(value) {
            field = value.coerceIn(1, MAX_DEPTH)
            // Lowering depth drops the oldest frames at once, so full holds right after.
            trim()
        }

    private val frames = ArrayDeque<MotionFrame>()

    val size: Int
        get() = frames.size

    val full: Boolean
        get() = frames.size >= depth

    fun add(frame: MotionFrame) {
        frames.addLast(frame)
        trim()
    }

    fun clear() = frames.clear()

    private fun trim() {
        // Oldest frames leave first, so the stack always keeps the latest depth frames.
        while (frames.size > depth) frames.removeFirst()
    }

    /** The mean frame. Requires at least one. */
    fun mean(): MotionFrame {
        check(frames.isNotEmpty()) { "Nothing stacked" }
        // A lone frame is returned as the same instance, not rebuilt.
        if (frames.size == 1) return frames.first()

        val sums = IntArray(1200)
        // Chroma is averaged only if every frame carries it.
        val fineSums =
            if (frames.all { it.hasFine }) IntArray(4800) else null

        for (frame in frames) {
            val bytes = frame.bytes()
            // Masking reads each byte as unsigned 0..255. At most 20 frames sum to 5100, well
            // within Int.
            for (i in 0 until 1200) sums[i] += bytes[i].toInt() and 0xFF
            fineSums?.let { sum ->
                val fine = frame.fineBytes()!!
                for (i in sum.indices) sum[i] += fine[i].toInt() and 0xFF
            }
        }

        // Adding half the denominator rounds to nearest: a sum of 5 over 3 frames gives 2, not 1.
        val denominator = frames.size
        // Round rather than truncate.
        val mean = ByteArray(1200) { i ->
            ((sums[i] + denominator / 2) / denominator).toByte()
        }
        // Null when any frame lacked fine bytes, so the mean frame then carries none.
        val meanFine = fineSums?.let { sum ->
            ByteArray(sum.size) { i ->
                ((sum[i] + denominator / 2) / denominator).toByte()
            }
        }
        return MotionFrame(mean, meanFine)
    }

    companion object {
        const val MAX_DEPTH = 20
    }
}
