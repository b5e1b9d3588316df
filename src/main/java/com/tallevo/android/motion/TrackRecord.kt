package com.tallevo.android.motion

/**
 * Everything one subject movement produced: its background frame, a bounded
 * list of looks and the scene pictures taken along the way.
 */
class TrackRecord(
    /** The background frame of this movement. */
    val background: MotionFrame,
    val pixelThreshold: Int,
    val fineGrid: Boolean,
    val rotation: Int,
) {
    /** One look at the movement. */
    class Look(
        val tMs: Long,
        /** The grid frame. */
        val grid: ByteArray,
        /** The fine frame, when one was kept. */
        val fine: ByteArray?,
        val gain: Double,
        val changed: Int,
        val footprint: Footprint?,
    )

    /**
     * One full frame as JPEG.
     *
     * @param tMs When it was taken; 0 or less when undated.
     */
    class Scene(
        val tMs: Long,
        val jpeg: ByteArray,
    )

    private val kept = ArrayList<Look>()
    private val scenes = ArrayList<Scene>()
    /** Looks that happened but were not kept; say so rather than imply a full film. */
    var dropped = 0
        private set

    /**
     * This is the live list, not a snapshot, so it changes as add is called.
     */
    val looks: List<Look> get() = kept
    val sceneList: List<Scene> get() = scenes

    /**
     * Whether another dated scene is still wanted. Undated scenes are not
     * counted.
     */
    val wantsScene: Boolean
        get() = scenes.count { it.tMs > 0 } < SCENES_AFTER

    /** Undated scenes are always kept; dated ones only while [wantsScene]. */
    fun addScene(tMs: Long, jpeg: ByteArray) {
        // Dated scenes past SCENES_AFTER are silently ignored and not counted in dropped.
        if (tMs <= 0 || wantsScene) scenes.add(Scene(tMs, jpeg))
    }

    fun add(tMs: Long, frame: MotionFrame, gain: Double, changed: Int, footprint: Footprint?) {
        // For example, 130 calls keep the first 100 looks and leave dropped at 30.
        if (kept.size >= MAX_LOOKS) {
            dropped++
            return
        }
        kept.add(Look(tMs, frame.bytes(), frame.fineBytes(), gain, changed, footprint))
    }

    companion object {
        /** Looks kept; later ones are only counted in [dropped]. */
        const val MAX_LOOKS = 100

        const val SCENES_BEFORE = 4
        const val SCENES_AFTER = 16

        const val SCENE_QUALITY = 70
    }
}
