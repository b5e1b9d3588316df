package com.tallevo.android.motion

import kotlin.math.abs

/**
 * A ring of the most recent preview frames, held so they can later be handed on
 * together with a burst.
 *
 * Keeps at most [depth] frames; [depth] ≤ 0 disables holding. Frames are copied into
 * buffers owned by the ring, so held frames outlive the caller's buffer.
 */
class NightFrames(val depth: Int) {

    /** One held frame: owned NV21 bytes plus the per-frame metadata used for matching. */
    class Kept(
        var nv21: ByteArray,
        var width: Int,
        var height: Int,
        var exposureNs: Long,
        var iso: Int,
        var sensorNs: Long,
    )

    private val kept = ArrayList<Kept>(maxOf(depth, 0))

    /**
     * Offer the latest preview frame. Keeps up to [depth] most-recent frames (ring-evict
     * oldest first). [copy] writes the frame's NV21 bytes into the provided sized buffer
     * (a slot's buffer is reused while the frame size stays the same). No-op when depth ≤ 0.
     */
    fun offer(
        width: Int,
        height: Int,
        exposureNs: Long,
        iso: Int,
        sensorNs: Long,
        copy: (ByteArray) -> Unit,
    ) {
        if (depth <= 0) return
        /**
         * NV21 is a full-size Y plane plus interleaved VU at half size, e.g. 640×480 gives 307200
         * + 153600 = 460800 bytes.
         */
        val size = width * height * 3 / 2
        // Reuse the oldest slot's buffer when full; else allocate a new slot.
        val slot: Kept = if (kept.size < depth) {
            Kept(ByteArray(size), width, height, 0L, 0, 0L).also { kept.add(it) }
        } else {
            // Oldest is at the front; rotate it to the back as the newest.
            val recycled = kept.removeAt(0)
            kept.add(recycled)
            recycled
        }
        /**
         * A recycled slot keeps its buffer unless the frame size changed.
         */
        if (slot.nv21.size != size) slot.nv21 = ByteArray(size)
        copy(slot.nv21)
        slot.width = width
        slot.height = height
        slot.exposureNs = exposureNs
        slot.iso = iso
        slot.sensorNs = sensorNs
    }

    /**
     * Take the held frames (chronological, oldest first), filtered to the given
     * dimensions + exposure/ISO within 10 %, and CLEAR the ring. Returns the NV21
     * buffers without null-ing [Kept.nv21].
     *
     * Frames whose sensorNs is NOT older than [sensorNs] are dropped.
     */
    fun take(
        width: Int, height: Int,
        exposureNs: Long, iso: Int,
        sensorNs: Long,
    ): List<ByteArray> {
        // Tolerance is 10 % of the requested value, e.g. exposure 10 ms accepts 9–11 ms; a
        // requested exposure or ISO of 0 matches only an exact 0.
        val out = kept.filter { k ->
            k.sensorNs < sensorNs &&
                k.width == width && k.height == height &&
                abs(k.exposureNs - exposureNs) <= exposureNs * 0.1 &&
                abs(k.iso - iso) <= iso * 0.1
        }.map { it.nv21 }
        // Clearing drops the ring's references, so later offers allocate fresh buffers and never
        // overwrite the arrays just returned.
        kept.clear()
        return out
    }

    /** Drop everything held. */
    fun clear() { kept.clear() }
}
