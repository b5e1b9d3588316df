package com.tallevo.android

import android.content.Context
import androidx.work.impl.WorkManagerImpl

/**
 * Robolectric keeps WorkManager's singleton from an earlier test's application, so this test's
 * application start could not initialise it: unless it is already this application's, drop it and
 * run the application's own WorkManager set-up again (a second instance over the same database
 * would race the first).
 */
fun rebindWorkManager(context: Context) {
    if (WorkManagerImpl.getInstance()?.applicationContext === context) return
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    TallevoApplication::class.java.getDeclaredMethod("configureWorkManager").apply { isAccessible = true }.invoke(context)
}
