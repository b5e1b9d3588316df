package com.tallevo.android.motion

import android.media.Image
import android.os.SystemClock
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Builds a [NightPhoto] from camera frames. All work runs on a private thread:
 * the camera callback copies a frame into a pooled NV21 buffer, hands it over
 * and returns; learning and following frames are dropped while the thread is busy.
 */
class NightComposer : AutoCloseable {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "NightPhoto").apply { priority = Thread.NORM_PRIORITY - 1 }
    }
    private val busy = AtomicBoolean(false)
    private val buffers = ConcurrentLinkedQueue<ByteArray>()
    private var lastLearnMs = 0L
    private var photo: NightPhoto? = null
    private var out = ByteArray(0)

    fun reset() {
        worker.execute { photo?.reset() }
    }

    /**
     * Feeds a frame to the photo's learning, at most once every [LEARN_EVERY_MS]
     * and only while the worker is idle.
     */
    fun learn(image: Image) {
        val now = SystemClock.elapsedRealtime()
        // Rate limiting is checked first, so a skipped frame never touches busy; an accepted
        // frame's busy flag is cleared by the worker's finally.
        if (now - lastLearnMs < LEARN_EVERY_MS || !busy.compareAndSet(false, true)) return
        lastLearnMs = now
        val data = copy(image)
        val width = image.width
        val height = image.height
        worker.execute {
            try {
                photoFor(width, height).learn(data)
            } finally {
                buffers.add(data)
                busy.set(false)
            }
        }
    }

    /** The trigger: starts the subject from this frame and keeps collecting. */
    fun begin(image: Image, frameInterval: Long = 0) {
        val data = copy(image)
        val width = image.width
        val height = image.height
        // Set before the task is queued, so done stays false until the worker reports otherwise.
        wantsMore = true
        // At a 1,000 ms frame interval the window is 4 × 1,000 + 500 = 4,500 ms; at 33 ms it is
        // 148 ms, so 3,000 ms applies.
        deadlineMs = SystemClock.elapsedRealtime() + maxOf(SUBJECT_WINDOW_MS, SUBJECT_LOOKS * frameInterval + (frameInterval / 2))
        worker.execute {
            val started = photoFor(width, height)
            started.begin(data)
            wantsMore = started.wantsMore
        }
    }

    /** A following frame; dropped while the worker is busy. */
    fun follow(image: Image) {
        // Shares busy with learn, so a following frame is dropped while learning runs, and the
        // reverse.
        if (!busy.compareAndSet(false, true)) return
        val data = copy(image)
        worker.execute {
            try {
                photo?.let {
                    if (it.wantsMore) it.follow(data)
                    wantsMore = it.wantsMore
                }
            } finally {
                buffers.add(data)
                busy.set(false)
            }
        }
    }

    /** Share of clipped pixels in the photo so far. */
    val clipped: Double get() = photo?.clippedShare ?: 0.0

    /** Passes this frame and ratio to the photo's highlight step. */
    fun highlight(image: Image, headroom: Float) {
        val data = copy(image)
        // Not gated by busy, and its buffer is never returned to the pool.
        worker.execute { photo?.highlight(data, headroom) }
    }

    /** True once the photo wants no more frames or the deadline has passed. */
    val done: Boolean get() = !wantsMore || SystemClock.elapsedRealtime() >= deadlineMs

    /** Renders the photo on the worker thread. */
    fun render(): NightPhoto.Result = worker.submit(Callable {
        // Throws when no frame has yet been learned or begun.
        val composer = requireNotNull(photo)
        // NV21 needs width × height × 3/2 bytes, e.g. 1920 × 1080 gives 3,110,400; the buffer is
        // reused while the size holds.
        if (out.size != composer.width * composer.height * 3 / 2) out = ByteArray(composer.width * composer.height * 3 / 2)
        composer.render(out)
    }).get()

    override fun close() { worker.shutdown() }

    private fun copy(image: Image): ByteArray {
        val required = image.width * image.height * 3 / 2
        // Polling drops pooled buffers of another size, so a size change empties the pool over
        // time.
        val data = generateSequence { buffers.poll() }.firstOrNull { it.size == required } ?: ByteArray(required)
        InstantCameraStream.copyNv21(image, data)
        return data
    }

    /** A changed frame size starts a new photo. */
    private fun photoFor(width: Int, height: Int): NightPhoto {
        // A new photo replaces the old one, so its learning is lost.
        photo?.let { if (it.width == width && it.height == height) return it }
        return NightPhoto(width, height).also { photo = it }
    }

    @Volatile private var wantsMore = false
    private var deadlineMs = 0L

    companion object {
        /** Shortest time frames are collected after [begin]. */
        const val SUBJECT_WINDOW_MS = 3_000L

        /** Frame intervals collected after [begin] when longer than [SUBJECT_WINDOW_MS]. */
        const val SUBJECT_LOOKS = 4L

        const val LEARN_EVERY_MS = 500L
    }
}
