package com.tallevo.android.motion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the motion alarm (action com.tallevo.android.MOTION_TICK) and ticks the controller. */
class MotionAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.tallevo.android.MOTION_TICK") MotionController.tick(context.applicationContext)
    }
}
