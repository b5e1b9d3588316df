package com.tallevo.android.motion

import com.tallevo.android.util.MasterLogger

/** Operator notices of the motion controller, sent as WARN log lines that reach the server with the logs. */
object AlertCenter {

    fun announceZonesReset(c: android.content.Context, cause: String) {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "alert", "motion_alert_zones_reset",
            mapOf("cause" to cause, "action" to "drawZonesAgain"))
    }

    fun announceQuotaBlock() {
        MasterLogger.log(MasterLogger.Level.WARN, MasterLogger.Component.MOTION, "alert", "motion_alert_quota",
            mapOf("action" to "motionSuspendedUntilQuotaFrees"))
    }
}
