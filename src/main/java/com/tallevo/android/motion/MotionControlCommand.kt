/*
 * Runs one remote motion action: it initializes MotionController, then arms or disarms it (or,
 * when started from cron, only refreshes it), drops the motion reference before a refresh, or does
 * nothing for a status request. Afterwards it reads the status, stores it in resultData and logs
 * it.
 */
package com.tallevo.android.motion

import android.content.Context

import com.tallevo.android.command.Command
import com.tallevo.android.util.MasterLogger

/**
 * One remote motion operation over the normal command wire.
 */
class MotionControlCommand(
    private val context: Context, private val action: String,
    private val fromCron: Boolean = false,
) : Command {
  private var cancelled = false
  /**
   * Stays empty until execute handles a known action; then it holds the status text under
   * "motion".
   */
  var resultData = emptyMap<String, Any>()
    private set

  override suspend fun execute(): Command.Result {
    // A command cancelled before it runs returns without initializing the controller.
    if (cancelled) return Command.Result.CANCELLED
    MotionController.initialize(context)
    when (action) {
      "on" -> if (fromCron) MotionController.refresh(context) else MotionController.arm(context, true)
      "off" -> if (fromCron) MotionController.refresh(context) else MotionController.arm(context, false)
      "status" -> Unit
      "ref" -> {
        // The reference is invalidated before the refresh, so the refresh never runs against the
        // old reference.
        MotionRuntime.reference.invalidate()
        MotionController.refresh(context)
      }
      else -> return Command.Result.FAILURE
    }
    val status = MotionController.status(context)
    /* The wire result carries the motion status. */
    resultData = mapOf("motion" to status.toString())
    MasterLogger.log(
      MasterLogger.Level.INFO, MasterLogger.Component.MOTION, operation = "control",
      message = "motion_status", metadata = mapOf("status" to status.toString()),
    )
    return Command.Result.SUCCESS
  }

  override fun toString() = "motion $action"
  override fun cancel() { cancelled = true }
  override fun isCancelled() = cancelled
}
