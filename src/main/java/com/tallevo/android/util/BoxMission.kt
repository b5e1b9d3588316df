package com.tallevo.android.util

import android.content.Context

/**
 * The box's mission, from conf key `mission`.
 *
 * [schedulesCaptures] tells whether the crontab's capture lines run under this mission, and
 * [subMode] is the value reported as the statistics' `subMode`.
 */
enum class BoxMission(val confValue: String, val schedulesCaptures: Boolean, val subMode: String) {
    TIMELAPSE("timelapse", true, "TIMELAPSE"),
    DETECTION("detection", false, "DETECTION"),
    HYBRID("hybrid", true, "HYBRID"),
    TRANSPORT("transport", false, "TRANSPORT");

    companion object {
        val DEFAULT = TIMELAPSE

        fun fromConf(value: String?): BoxMission =
            entries.firstOrNull { it.confValue.equals(value?.trim(), ignoreCase = true) } ?: DEFAULT

        fun current(context: Context): BoxMission = fromConf(ConfigHelper.getMission(context))

        /** True for a crontab command that takes a photo or a video. */
        fun isCaptureCommand(command: String): Boolean =
            command.trim().startsWith("capture ", ignoreCase = true)
    }
}
