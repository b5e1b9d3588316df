package com.tallevo.android.motion

import kotlinx.coroutines.channels.Channel

/**
 * Suspends until an event arrives; throws once the channel is closed and drained.
 */
private suspend fun receiveEvent(events: Channel<MotionSampler.Event>): MotionSampler.Event = events.receive()
