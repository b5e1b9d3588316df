package com.tallevo.android.motion

/** Runs one [MotionSampler.acquire] with the given settings. */
private suspend fun sampleAcquire(
    sampler: MotionSampler,
    params: MotionParams,
    exposure: MotionExposure,
    recordFirstFrames: Boolean,
    warmCapture: Boolean,
    sensorFps: Int?,
    referencePhoto: Boolean,
): MotionSampler.Sample = sampler.acquire(params, exposure, recordFirstFrames, warmCapture, sensorFps, referencePhoto)
