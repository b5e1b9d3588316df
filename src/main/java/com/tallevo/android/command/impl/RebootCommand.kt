/*
 * Reboots the device through DevicePolicyManager, but only after two checks pass: the command must
 * not have been cancelled, and the app must be the device owner. Each outcome is logged through
 * MasterLogger.command. Every failure path returns FAILURE instead of throwing, and only the path
 * that reaches dpm.reboot returns SUCCESS.
 */
package com.tallevo.android.command.impl

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.receiver.TallevoDeviceAdminReceiver
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Command to reboot the device
 * 
 * This command uses Device Owner privileges to reboot the device
 * programmatically without user interaction.
 */
class RebootCommand(
    private val context: Context
) : Command {
    companion object {
        private const val TAG = "RebootCommand"
    }
    
    /**
     * Set by cancel() from any thread; AtomicBoolean makes the write visible to the coroutine
     * running execute().
     */
    private val cancelled = AtomicBoolean(false)

    override fun cancel() {
        cancelled.set(true)
    }

    override fun isCancelled(): Boolean = cancelled.get()

    override suspend fun execute(): Command.Result {
        return try {
            MasterLogger.command(
                MasterLogger.Level.INFO,
                "REBOOT_START",
                "Starting device reboot operation"
            )
            
            // Cancellation is checked only here, once, before any system call, so a cancel() that
            // arrives after this point does not stop the reboot.
            if (cancelled.get()) {
                MasterLogger.command(
                    MasterLogger.Level.WARN,
                    "REBOOT_CANCELLED",
                    "Reboot command was cancelled"
                )
                return Command.Result.FAILURE
            }
            
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val adminComponent = ComponentName(context, TallevoDeviceAdminReceiver::class.java)
            
            // The device-owner check is made up front so the missing privilege is reported with
            // its own log code and a synthetic SecurityException, instead of reaching dpm.reboot,
            // which requires that privilege.
            if (!dpm.isDeviceOwnerApp(context.packageName)) {
                MasterLogger.command(
                    MasterLogger.Level.ERROR,
                    "REBOOT_NO_PRIVILEGES",
                    "Device Owner privileges required for reboot"
                )
                ExceptionHandler.handle(
                    context = context,
                    tag = TAG,
                    operation = "reboot device",
                    exception = SecurityException("Device Owner privileges required"),
                    customMessage = "❌ $TAG: Device Owner privileges required"
                )
                return Command.Result.FAILURE
            }
            
            // Track permission verification
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "execute",
                "device_owner_verified",
                mapOf("status" to "confirmed")
            )
            
            MasterLogger.command(
                MasterLogger.Level.INFO,
                "REBOOT_INITIATED",
                "Initiating device reboot via DevicePolicyManager"
            )
            // The admin component built above identifies the receiver that dpm.reboot acts for;
            // SUCCESS below only means this call returned without throwing.
            dpm.reboot(adminComponent)
            
            MasterLogger.command(
                MasterLogger.Level.INFO,
                "REBOOT_COMPLETE",
                "Reboot command executed"
            )
            
            Command.Result.SUCCESS
        } catch (e: SecurityException) {
            MasterLogger.command(
                MasterLogger.Level.ERROR,
                "REBOOT_SECURITY_ERROR",
                "Security exception during reboot: ${e.message}"
            )
            ExceptionHandler.handle(context, TAG, "reboot device", e)
            Command.Result.FAILURE
        } catch (e: Exception) {
            MasterLogger.command(
                MasterLogger.Level.ERROR,
                "REBOOT_ERROR",
                "Unexpected error during reboot: ${e.message}"
            )
            ExceptionHandler.handle(context, TAG, "reboot device", e)
            Command.Result.FAILURE
        }
    }
}
