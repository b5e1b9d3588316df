package com.tallevo.android.motion

/** The bench still's capture callback goes by this name at its call site. */
typealias CaptureCallback = BenchCaptureCallback
