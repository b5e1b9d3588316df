package com.tallevo.android.motion

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import kotlin.jvm.internal.Ref

/**
 * Shuts down the camera use cases used by [MotionSampler].
 *
 * **Order of operations:**
 * 1. Clear the image analyser on [analysis], which halts its frame callback.
 * 2. Unbind any non‑null use cases ([analysis] and [still]) from the camera.
 *
 * The [ProcessCameraProvider] itself is not closed or nulled here.
 *
 * @param analysis the [ImageAnalysis] reference holder.
 * @param still    the [ImageCapture] reference holder.
 * @param provider the camera provider reference holder.
 */
fun unbindUseCases(
    analysis: Ref.ObjectRef<ImageAnalysis?>,
    still: Ref.ObjectRef<ImageCapture?>,
    provider: Ref.ObjectRef<ProcessCameraProvider?>,
) {
    // Clearing first stops frame delivery to the analyser even when the provider is null and no
    // unbind happens.
    analysis.element?.clearAnalyzer()
    // Null holders are dropped; if both are empty, unbind is skipped and the Ref elements stay as
    // they are.
    val ucs: Array<UseCase> = listOfNotNull<UseCase>(analysis.element, still.element).toTypedArray()
    if (ucs.isNotEmpty()) provider.element?.unbind(*ucs)
}
