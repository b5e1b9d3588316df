/*
 * Forwards a resume request to the manual lifecycle owner from coroutine code.
 */
package com.tallevo.android.command.impl

import com.tallevo.android.util.ManualLifecycleOwner

internal suspend fun resumeLifecycle(lifecycleOwner: ManualLifecycleOwner) =
    lifecycleOwner.resume()
