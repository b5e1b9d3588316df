package com.tallevo.android.command

/**
 * Where a command comes from and how urgent it is, handed along with the command.
 *
 * [additionalData] carries source-specific details, for example `cronLine` for a crontab
 * line, or `motionGeneration`, `motionTrigger`, `motionDetectedNs` and `motionExposure` for a
 * motion-triggered capture.
 */
data class CommandMetadata(
    val source: CommandSource,
    val priority: CommandPriority = CommandPriority.NORMAL,
    val timestamp: Long = System.currentTimeMillis(),
    val additionalData: Map<String, Any> = emptyMap()
)
