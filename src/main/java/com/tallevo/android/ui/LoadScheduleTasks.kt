package com.tallevo.android.ui

import com.tallevo.android.stats.Bx5UiSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch the tasks for the schedule list. */
suspend fun MainActivity.loadScheduleTasks(): List<Bx5UiSnapshot.UiTask> =
    withContext(Dispatchers.IO) { Bx5UiSnapshot.tasks(this@MainActivity) }
