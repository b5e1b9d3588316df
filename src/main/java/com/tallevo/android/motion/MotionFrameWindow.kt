/*
 * Keeps the newest capacity frames keyed by timestamp, behind one lock, and owns them. Rejected,
 * replaced and evicted-oldest frames are closed, and takeExact hands a frame over unclosed. After
 * close, each offered frame is closed at once.
 */
package com.tallevo.android.motion

class MotionFrameWindow<T : AutoCloseable>(private val capacity: Int) : AutoCloseable {
    init { require(capacity > 0) }
    private val frames = sortedMapOf<Long, T>()
    private var closed = false

    @Synchronized
    fun offer(timestampNs: Long, frame: T) {
        if (closed || timestampNs <= 0L) { frame.close(); return }
        frames.put(timestampNs, frame)?.close()
        while (frames.size > capacity) frames.remove(frames.firstKey())?.close()
    }

    @Synchronized
    fun takeExact(timestampNs: Long): T? = frames.remove(timestampNs)

    @Synchronized
    fun contains(timestampNs: Long) = frames.containsKey(timestampNs)

    @Synchronized
    fun size() = frames.size

    @Synchronized
    override fun close() { closed = true; frames.values.forEach { it.close() }; frames.clear() }
}
