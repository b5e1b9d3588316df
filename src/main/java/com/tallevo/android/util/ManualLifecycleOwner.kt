package com.tallevo.android.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Lifecycle that moves only on explicit calls; the registry starts INITIALIZED and by default must
 * be driven from the main thread.
 */
class ManualLifecycleOwner : LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * From INITIALIZED this passes through CREATED, so observers get ON_CREATE before ON_START.
     */
    fun start() =
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)

    fun resume() =
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

    fun pause() =
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)

    fun stop() =
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

    fun destroy() =
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)

    /**
     * Brings the owner to RESUMED for a capture, so the camera use cases bound to it run
     * (main thread).
     */
    fun attachAndStartCapture() =
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

    /** Ends a capture: back to CREATED, which closes the camera bound to this owner (main thread). */
    fun stopNormalUsage() =
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
}
