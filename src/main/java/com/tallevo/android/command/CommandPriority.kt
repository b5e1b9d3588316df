package com.tallevo.android.command

/**
 * Queue order of a command: a higher priority runs before a lower one.
 */
enum class CommandPriority {
    LOW,
    NORMAL,
    HIGH
}
