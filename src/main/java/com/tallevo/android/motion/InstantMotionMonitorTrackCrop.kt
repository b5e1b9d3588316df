package com.tallevo.android.motion

import com.tallevo.android.smart.SceneDepth
import com.tallevo.android.smart.SmartSettings
import com.tallevo.android.smart.TrackCrop
import kotlin.jvm.internal.Ref

internal class InstantMotionMonitorTrackCrop(
    private val service: InstantMotionService,
    private val frame: InstantCameraStream.Frame,
    private val first: Footprint?,
    private val rotation: Int,
    private val smart: SmartSettings,
    private val smartModels: List<Int>,
    private val learnedDepth: Pair<String, SceneDepth>?,
    private val trackScale: Double,
    private val watchNight: Ref.BooleanRef,
) : (TrackCrop) -> TrackCrop? {
    /**
     * Any failure, including a null first failing at !!, yields null instead of throwing.
     * watchNight is read on each call, so later changes to it apply.
     */
    override fun invoke(crop: TrackCrop): TrackCrop? = runCatching {
        TrackCrop.copy(frame.image, first!!, rotation, smart.resolution, smartModels, crop,
            learnedDepth?.second, trackScale, watchNight.element)
    }.getOrNull()
}
