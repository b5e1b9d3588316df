package com.tallevo.android.command.impl

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Command for managing logging verbosity profiles at runtime
 * 
 * Allows switching between PRODUCTION/DEVELOPMENT/DEBUG profiles without restarting
 * the application.
 * 
 * Commands:
 * - log profile info              # Get current profile information
 * - log profile production        # Minimal logging (~40-50% reduction)
 * - log profile development       # Balanced logging (~15-20% reduction, default)
 * - log profile debug             # Full verbose logging (no reduction)
 * 
 * @property context Android application context
 * @property rawCommand The raw command string to parse and execute
 */
class LogProfileCommand(
    private val context: Context,
    private val rawCommand: String
) : Command {
    
    /**
     * Atomic so that a cancel() from another thread is seen by execute(); it is read only once,
     * before parsing.
     */
    private val cancelled = AtomicBoolean(false)
    
    companion object {
        /**
         * Check if a command string matches the log profile pattern
         * 
         * @param command The command string to check
         * @return true if the command is a log profile command
         */
        fun matches(command: String): Boolean {
            // This is a plain prefix test, so "log profilex debug" also matches; execute() then
            // rejects it because the second token is not exactly "profile".
            val trimmed = command.trim().lowercase()
            return trimmed.startsWith("log profile")
        }
        
        /**
         * Get help text for log profile commands
         */
        fun getHelp(): String {
            // trimIndent() strips the common leading indentation, so this text prints flush left.
            return """
                LOG PROFILE COMMAND
                ==================
                
                Manage logging verbosity profiles
                
                Syntax:
                  log profile info                    # Get current profile info
                  log profile production              # Minimal logging (40-50% reduction)
                  log profile development             # Balanced logging (15-20% reduction)
                  log profile debug                   # Full verbose logging (no reduction)
                
                Profiles:
                  PRODUCTION   - Minimal logs for production deployment
                  DEVELOPMENT  - Balanced logs for development/testing (default)
                  DEBUG        - Full verbose logs for troubleshooting
                
                Examples:
                  log profile info                    # Check current profile
                  log profile production              # Switch to production mode
                  log profile debug                   # Enable full verbosity
                
                Notes:
                  - Profile persists across app restarts
                  - All critical events preserved at INFO level
                  - Switchable at runtime without restart
                  - See LOGGING_OPTIMIZATION.md for details
            """.trimIndent()
        }
    }
    
    override fun cancel() {
        cancelled.set(true)
    }
    
    override fun isCancelled(): Boolean {
        return cancelled.get()
    }
    
    override suspend fun execute(): Command.Result {
        // Logged before the cancellation check, so a cancelled run still leaves this entry.
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "LOG_PROFILE_COMMAND",
            "Executing log profile command",
            mapOf("raw_command" to rawCommand)
        )
        
        // Parsing and both handlers run inside this try, so any exception, including one from
        // switchProfile, ends as FAILURE instead of escaping.
        return try {
            // Cancellation is honoured only here; once parsing starts, the command runs to
            // completion.
            if (isCancelled()) {
                return Command.Result.CANCELLED
            }
            
            // Parse the command
            val parts = rawCommand.trim().split("\\s+".toRegex())
            
            // Expected: "log profile <action>"
            if (parts.size < 3 || 
                parts[0].lowercase() != "log" ||
                parts[1].lowercase() != "profile") {
                // Input such as "log profile" has only two tokens and lands here; tokens after the
                // third are ignored, so "log profile debug now" acts as "debug".
                MasterLogger.log(
                    MasterLogger.Level.WARN,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "LOG_PROFILE_INVALID",
                    "Invalid command format",
                    mapOf("command" to rawCommand)
                )
                return Command.Result.FAILURE
            }
            
            // Matching is case-insensitive: "DEBUG" selects the DEBUG profile.
            val action = parts[2].lowercase()
            
            // The when result is the value of the try, so each branch must yield a Command.Result.
            when (action) {
                "info" -> handleInfo()
                "production" -> handleSwitch(MasterLogger.LoggingProfile.PRODUCTION)
                "development" -> handleSwitch(MasterLogger.LoggingProfile.DEVELOPMENT)
                "debug" -> handleSwitch(MasterLogger.LoggingProfile.DEBUG)
                else -> {
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "LOG_PROFILE_UNKNOWN_ACTION",
                        "Unknown profile action",
                        mapOf("action" to action)
                    )
                    Command.Result.FAILURE
                }
            }
            
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                "LOG_PROFILE_ERROR",
                "Error executing log profile command",
                mapOf("error" to (e.message ?: "Unknown error")),
                throwable = e
            )
            Command.Result.FAILURE
        }
    }
    
    /**
     * Handle "log profile info" - Display current profile information
     */
    private fun handleInfo(): Command.Result {
        // The info map is sent only to the log as event data; the caller gets just SUCCESS.
        val info = MasterLogger.getProfileInfo()
        
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "LOG_PROFILE_INFO",
            "Profile information retrieved",
            info
        )
        
        return Command.Result.SUCCESS
    }
    
    /**
     * Handle "log profile <profile>" - Switch to specified profile
     */
    private fun handleSwitch(newProfile: MasterLogger.LoggingProfile): Command.Result {
        // The comparison is by enum name string; if the map has no "current_profile" key the value
        // is null, never equal, and the switch goes ahead.
        val currentProfile = MasterLogger.getProfileInfo()["current_profile"]
        
        // Asking for the active profile is a no-op that still reports SUCCESS.
        if (currentProfile == newProfile.name) {
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "LOG_PROFILE_NO_CHANGE",
                "Already using requested profile",
                mapOf("profile" to newProfile.name)
            )
            return Command.Result.SUCCESS
        }
        
        // Perform the switch
        MasterLogger.switchProfile(context, newProfile)
        
        // SUCCESS means switchProfile returned normally; if it throws, execute() turns that into
        // FAILURE.
        return Command.Result.SUCCESS
    }
}
