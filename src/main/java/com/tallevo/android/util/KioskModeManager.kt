package com.tallevo.android.util

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.android.ui.MainActivity

/**
 * Kiosk control: lock-task mode, the persistent HOME activity, the foreground check and the
 * screen-on watch. Widening the lock-task allowlist for a system dialog uses the same mechanism
 * as the settings screens of [NetworkManager] (original list kept, 5-minute safety net).
 */
object KioskModeManager {

    private const val TAG = "KioskModeManager"

    private var screenOnReceiver: BroadcastReceiver? = null

    /** Enter lock-task mode on [activity] when this app may (device owner allowlist), once. */
    fun activateLockTaskMode(activity: Activity) {
        if (isInLockTaskMode(activity)) return
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm == null || !dpm.isLockTaskPermitted(activity.packageName)) {
            MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.SYSTEM_HEALTH, TAG,
                "lock_task_not_permitted", mapOf("activity" to activity.javaClass.simpleName))
            return
        }
        activity.startLockTask()
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "lock_task_started", mapOf("activity" to activity.javaClass.simpleName))
    }

    /** True when the device is in lock-task (pinned or locked) mode. */
    fun isInLockTaskMode(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    /** Device owner: make the main screen the persistent HOME activity. */
    fun setPersistentHome(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        dpm.addPersistentPreferredActivity(admin, filter, ComponentName(context, MainActivity::class.java))
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "persistent_home_set", mapOf("activity" to MainActivity::class.java.name))
    }

    /** Bring the main screen to the front when no activity of this app is in the foreground. */
    fun ensureKioskForeground(context: Context) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val inFront = am.runningAppProcesses?.any {
            it.processName == context.packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } == true && am.appTasks.isNotEmpty()
        if (inFront) return
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        MasterLogger.log(MasterLogger.Level.INFO, MasterLogger.Component.SYSTEM_HEALTH, TAG,
            "kiosk_brought_to_front", mapOf("activity" to MainActivity::class.java.simpleName))
    }

    /** Each time the screen turns on, run [ensureKioskForeground]. Registered once per process. */
    fun startScreenOnWatch(context: Context) {
        if (screenOnReceiver != null) return
        val app = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_SCREEN_ON) ensureKioskForeground(app)
            }
        }
        app.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_ON))
        screenOnReceiver = receiver
    }

    /** Let a system dialog (e.g. Bluetooth settings) come up over lock-task mode. */
    fun widenLockTaskForSystemDialog(activity: Activity) {
        NetworkManager.widenLockTaskAllowList(activity, "system_dialog", emptyList())
    }

    /** Put the original lock-task allowlist back once the dialog is gone. */
    fun restoreLockTaskAfterDialog(activity: Activity) {
        NetworkManager.restoreLockTaskAllowListIfPending(activity)
    }
}
