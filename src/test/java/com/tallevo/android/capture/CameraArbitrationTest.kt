package com.tallevo.android.capture

import com.tallevo.android.service.CameraService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** One camera user at a time: a motion sample never waits for a capture holding the camera. */
@RunWith(RobolectricTestRunner::class)
class CameraArbitrationTest {

    @Test
    fun motionSampleGetsNullWhileACaptureHoldsTheCamera() = runBlocking {
        val camera = CameraService.getInstance(RuntimeEnvironment.getApplication())
        val holding = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        val capture = launch(Dispatchers.Default) {
            camera.withExclusiveCamera(5_000) { holding.complete(Unit); release.await() }
        }
        holding.await()
        assertNull(camera.withMotionCameraLock { "sampled" })
        release.complete(Unit)
        capture.join()

        assertEquals("sampled", camera.withMotionCameraLock { assertTrue(camera.isMotionSampling); "sampled" })
        assertFalse(camera.isMotionSampling)
    }
}
