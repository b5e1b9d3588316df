package com.tallevo.android.motion

/** The motion sampler's session capture callback goes by this name at its call site. */
typealias SessionCaptureCallback = AcquisitionCaptureCallback
