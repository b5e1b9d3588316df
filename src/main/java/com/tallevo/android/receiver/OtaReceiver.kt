package com.tallevo.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.tallevo.android.util.MasterLogger
import com.tallevo.android.util.RollbackManager

/**
 * Status of an APK install session committed by UpdateManager: a prompt the installer needs is
 * shown, a success is logged (the new version confirms itself after its restart), a failure drops
 * the rollback safety net armed for it, since the running version stays.
 */
class OtaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, "OtaReceiver",
                    "install_needs_confirmation", mapOf("has_prompt" to (confirm != null).toString()))
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS ->
                MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, "OtaReceiver",
                    "install_success", mapOf("message" to message))
            else -> {
                MasterLogger.log(MasterLogger.Level.ERROR, MasterLogger.Component.SYSTEM_HEALTH, "OtaReceiver",
                    "install_failed", mapOf("status" to status.toString(), "message" to message))
                RollbackManager.abortArmedInstall(context)
            }
        }
    }
}
