package com.tallevo.android.command

/**
 * Identifies where a command originated from.
 */
enum class CommandSource {
    SMS,
    MQTT,
    APP,
    SYSTEM,
    DEBUG,
    CRON,    // Geplanter Task aus dem Zeitplan (Cron)
    LOCAL,
    MOTION,
    UNKNOWN
}
