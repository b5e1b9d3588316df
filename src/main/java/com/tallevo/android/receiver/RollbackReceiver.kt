package com.tallevo.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.RollbackManager
import com.tallevo.android.util.UpdateManager

/**
 * The rollback deadman alarm armed by [RollbackManager]: it fires when an updated app did not
 * confirm itself healthy in time, and re-installs the previous known-good APK.
 */
class RollbackReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != RollbackManager.ACTION_ROLLBACK) return
        if (!RollbackManager.isArmed(context)) return
        val committed = UpdateManager(context).rollbackToPrevious()
        MasterLogger.log(
            if (committed) MasterLogger.Level.WARN else MasterLogger.Level.ERROR,
            MasterLogger.Component.SYSTEM_HEALTH, "RollbackReceiver", "deadman_rollback",
            mapOf("committed" to committed.toString())
        )
    }
}
