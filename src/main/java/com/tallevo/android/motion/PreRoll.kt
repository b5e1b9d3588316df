package com.tallevo.android.motion

import android.media.Image
import android.os.SystemClock

/**
 * Ring of recent NV21 frames, one every beat, kept for the seconds before a
 * trigger; each frame is copied into its own slot.
 */
class PreRoll(private val depth: Int, beatMs: Long) {
    class Kept(var nv21: ByteArray, var width: Int, var height: Int, var elapsedMs: Long, var timestampNs: Long)
    private val kept = ArrayList<Kept>(depth)
    private val beatMs = beatMs
    private var next = 0L

    /** Copies one frame of the stream into the ring, reusing the oldest slot once it is full. */
    fun offer(image: Image, timestampNs: Long, nowMs: Long = SystemClock.elapsedRealtime()) {
        // A depth of zero turns the ring off; due is then always false.
        if (depth <= 0) return
        val width = image.width
        val height = image.height
        val slot = if (kept.size < depth) {
            Kept(ByteArray(width * height * 3 / 2), width, height, nowMs, timestampNs).also { kept.add(it) }
        } else {
            // The oldest slot moves to the end and is overwritten, keeping the list oldest-first.
            kept.removeAt(0).also { kept.add(it) }
        }
        // Reallocates only when the frame size changed.
        if (slot.nv21.size != width * height * 3 / 2) slot.nv21 = ByteArray(width * height * 3 / 2)
        InstantCameraStream.copyNv21(image, slot.nv21)
        slot.width = width
        slot.height = height
        slot.elapsedMs = nowMs
        slot.timestampNs = timestampNs
        next = nowMs + beatMs
    }

    /**
     * The newest frames still held, oldest first, up to [want]. Frames older
     * than the ring's span are left out, and the ring is emptied.
     */
    fun take(want: Int, nowMs: Long = SystemClock.elapsedRealtime()): List<Kept> {
        if (want <= 0 || kept.isEmpty()) return emptyList()
        // With depth 5 and a 200 ms beat, frames older than now − 1,100 ms are left out.
        val trusted = (nowMs - depth * beatMs - beatMs / 2)
        return kept
            .filter { it.elapsedMs >= trusted }
            .takeLast(want)
            .also { kept.clear() }
            .also { next = 0 }
    }

    fun clear() {
        kept.clear()
        next = 0
    }

    /** NV21 bytes one filled ring holds. */
    fun bytesWhenFull(width: Int, height: Int): Long = depth.toLong() * width * height * 3 / 2

    /** True when this beat of the stream owes the ring a frame. */
    fun due(nowMs: Long = SystemClock.elapsedRealtime()): Boolean = depth > 0 && nowMs >= next
}
