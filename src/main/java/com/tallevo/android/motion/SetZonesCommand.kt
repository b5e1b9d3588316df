/*
 * Applies a raw zone command. It parses the command, then either clears the stored zones or checks
 * that the named camera is the detection camera, builds a zone document with the image rotation
 * and the next revision, and stores it. Any exception inside the try block is logged as a refusal,
 * recorded with ConfRefusals and returned as FAILURE.
 */
package com.tallevo.android.motion

import android.content.Context
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.util.CameraLens
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ConfRefusals
import com.tallevo.android.util.ConfigHelper
import com.tallevo.android.util.MasterLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Replaces or clears the motion zones from a raw zone command. The command
 * must name the detection camera; a refused command is logged and recorded
 * with [ConfRefusals].
 */
class SetZonesCommand(
    private val context: Context,
    private val metadata: CommandMetadata,
    private val raw: String,
) : Command {
    /**
     * Atomic, so a cancel() from another thread is seen by execute().
     */
    private val cancelled = AtomicBoolean(false)

    override fun cancel() = cancelled.set(true)

    override fun isCancelled() = cancelled.get()

    override suspend fun execute(): Command.Result {
        // This is the only cancellation check, so a cancel after this point does not stop the
        // edit.
        if (cancelled.get()) return Command.Result.CANCELLED
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "set_zones",
            "command_start",
            mapOf(
                "source" to metadata.source.toString(),
                "length" to raw.length.toString(),
            ),
        )
        // This is outside the try, so a failure here propagates instead of being recorded as a
        // refusal.
        val manager = ConfManager.getInstance(context)
        try {
            val edit = ZoneCommand.parse(raw)
            // Clearing skips the camera check and stores an empty zone string.
            if (edit.clears) {
                manager.setAll(mapOf("motion_zones" to ""))
                MasterLogger.log(
                    MasterLogger.Level.INFO,
                    MasterLogger.Component.SYSTEM_HEALTH,
                    "set_zones",
                    "zones_cleared",
                    emptyMap(),
                )
                return Command.Result.SUCCESS
            }
            val config = MotionConfig.read(context)
            // If the check fails, require throws with this message, and the catch uses that
            // message as the refusal reason.
            require(CameraLens.same(context, edit.camera, config.cameraToken)) {
                "camera ${edit.camera} is not the detection camera (${config.cameraToken})"
            }
            // One past the revision currently stored.
            val live = MotionRegions.parse(config.zones)?.revision ?: 0
            val rotation = ConfigHelper.getImageRotation(context)
            // For example, a stored revision of 3 yields 4, while no stored or unparsable zones
            // give 0 and then 1.
            val json = ZoneCommand.document(edit, rotation, live + 1)
            // Parsing the generated document again means the value stored is parsed.json rather
            // than the raw output.
            val parsed = checkNotNull(MotionRegions.parse(json)) { "Empty document" }
            // Store the zones together with a mask that has all bits set.
            manager.setAll(
                mapOf(
                    "motion_zones" to parsed.json,
                    "motion_zone_mask" to "4095",
                ),
            )
            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "set_zones",
                "zones_set",
                mapOf(
                    "camera" to edit.camera.toString(),
                    "zones" to edit.polygons.size.toString(),
                    "revision" to (live + 1).toString(),
                ),
            )
        } catch (t: Exception) {
            // Falls back to the exception's class name when it has no message.
            val reason = t.message ?: t.javaClass.simpleName
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                "set_zones",
                "zones_refused",
                mapOf("reason" to reason),
            )
            ConfRefusals.record(context, "set zones", reason)
            return Command.Result.FAILURE
        }
        return Command.Result.SUCCESS
    }
}
