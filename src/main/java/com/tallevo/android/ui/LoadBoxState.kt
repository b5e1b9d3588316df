package com.tallevo.android.ui

import com.tallevo.android.stats.Bx5UiSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the box status snapshot off the main thread. */
suspend fun MainActivity.loadBoxState(): Bx5UiSnapshot.State =
    withContext(Dispatchers.IO) { Bx5UiSnapshot.build(this@MainActivity) }
