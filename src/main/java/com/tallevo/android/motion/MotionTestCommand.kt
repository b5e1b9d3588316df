package com.tallevo.android.motion

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandManager
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.service.CaptureForegroundService
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * One motion sample, run by the capture foreground service and reported back
 * once, either to the command manager or only to [onComplete].
 */
class MotionTestCommand(
    val params: MotionParams = MotionParams(),
    val forceAuto: Boolean = false,
    val archiveFirstFrames: Boolean = true,
    // Automatic runs never report to the command manager.
    val automatic: Boolean = false,
    val warmCapture: Boolean = false,
    val benchSensorFps: Int? = null,
    val referencePhoto: Boolean = false,
) : Command {
    // Only one run may be pending at a time.
    companion object {
        const val ACTION = "com.tallevo.android.service.action.MOTION_SAMPLE"
        private val pending = AtomicReference<MotionTestCommand?>(null)

        fun isPending(): Boolean = pending.get() != null

        // Cancels the pending run, if any.
        fun preempt() { pending.get()?.cancel() }

        // Hands the pending run to the service that started with this id, at most once.
        fun claim(id: String): MotionTestCommand? {
            val command = pending.get()
            // Only the first claim with the matching id gets the run; a wrong id, no pending run
            // or a second claim for the same id gets null.
            return if (command == null || command.id != id || !command.hosted.compareAndSet(false, true)) null else command
        }
    }

    /**
     * Set by dispatch; completing before dispatch throws on the uninitialised metadata.
     */
    lateinit var metadata: CommandMetadata
        private set
    val id = UUID.randomUUID().toString()
    private val cancelled = AtomicBoolean(false)
    private val reported = AtomicBoolean(false)
    private val hosted = AtomicBoolean(false)

    // Extra data merged into the metadata when the result is reported.
    @Volatile var resultData: Map<String, Any> = emptyMap()

    @Volatile var resultJson: JSONObject? = null

    var onComplete: ((Command.Result) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    fun dispatch(context: Context, metadata: CommandMetadata) {
        this.metadata = metadata
        // A dispatch while another run is pending never starts the service and is reported as
        // cancelled with reason "duplicate".
        if (!pending.compareAndSet(null, this)) {
            resultData = mapOf("reason" to "duplicate")
            MotionLog.failure("duplicate")
            complete(context, Command.Result.CANCELLED)
            return
        }
        // If the service has not claimed the run within 15 seconds, the watchdog
        // reports a failure instead of leaving the requester waiting.
        try {
            Handler(Looper.getMainLooper()).postDelayed({
                // The watchdog does nothing once the service has claimed the run or a result has
                // been reported.
                if (!hosted.get() && !reported.get()) {
                    resultData = mapOf("reason" to "foregroundStartTimeout")
                    MotionLog.failure("foregroundStartTimeout")
                    complete(context, Command.Result.FAILURE)
                }
            }, 15_000)
            ContextCompat.startForegroundService(
                context,
                Intent(context, CaptureForegroundService::class.java).setAction(ACTION)
                    .putExtra("motion_request_id", id),
            )
        } catch (e: Exception) {
            // When the start throws, this reports at once; the watchdog then finds the run already
            // reported and stays quiet.
            MotionLog.failure("foregroundStartFailed", e)
            resultData = mapOf("reason" to "foregroundStartFailed")
            complete(context, Command.Result.FAILURE)
        }
    }

    fun complete(context: Context, result: Command.Result) {
        // The watchdog, a failed start and the service can all call this; only the first call
        // reports.
        if (!reported.compareAndSet(false, true)) return
        // Compare-and-set, so a duplicate's completion never clears the run that is actually
        // pending.
        pending.compareAndSet(this, null)
        // One report per command, with the result data merged into its metadata.
        // Automatic runs never report to the command manager.
        if (!automatic) CommandManager.getInstance(context).completeMotionTest(
            this, result, metadata.copy(
                additionalData = metadata.additionalData + resultData,
            ),
        )
        // Called for automatic runs too, after any report to the command manager.
        onComplete?.invoke(result)
    }

    override suspend fun execute() = Command.Result.FAILURE

    override fun cancel() { cancelled.set(true); onCancel?.invoke() }

    override fun isCancelled(): Boolean = cancelled.get()

    override fun toString(): String = "motion test"
}
