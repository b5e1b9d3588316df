package com.tallevo.android.command.impl

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.os.SystemClock
import com.tallevo.android.TallevoApplication
import com.tallevo.android.command.Command
import com.tallevo.android.command.CommandMetadata
import com.tallevo.android.command.CommandSource
import com.tallevo.android.motion.MotionController
import com.tallevo.android.repository.VideoRepository
import com.tallevo.android.service.CameraService
import com.tallevo.android.service.CaptureHeartbeat
import com.tallevo.android.service.PhotoPipeline
import com.tallevo.android.service.VideoRecorder
import com.tallevo.android.stats.Bx5DailyAggregator
import com.tallevo.android.util.CameraLens
import com.tallevo.android.util.CaptureSignal
import com.tallevo.android.util.ConfManager
import com.tallevo.android.util.ExceptionHandler
import com.tallevo.android.util.ExifMetadata
import com.tallevo.android.util.ExposureTrade
import com.tallevo.android.util.ManualLifecycleOwner
import com.tallevo.android.util.MasterLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/**
 * Command that captures a single photo, an exposure-locked burst or a video.
 *
 * Commands are formatted as: capture [image | burst | keep | send | pending | video] ...
 */
class CaptureCommand(
    private val metadata: CommandMetadata,
    private val rawCommand: String
) : Command {

    companion object {
        private const val TAG = "CaptureCommand"
        // Video: margin added to the recording duration for the exclusive camera hold
        private const val VIDEO_WAKELOCK_MARGIN_MS = 60000L
        // Video: free space margin in bytes
        private const val VIDEO_FREE_SPACE_MARGIN_BYTES = 500_000_000L  // 500MB
        // Burst: stop shooting after this many consecutive failed photos
        private const val MAX_CONSECUTIVE_FAILURES = 3
        // Shutter cap used when an ISO ceiling is given without a max shutter.
        private const val DEFAULT_SHUTTER_MAX_NS = 1_000_000_000L
    }

    @Volatile private var burstJob: Job? = null

    /** Set by cancel(); checked between the capture steps. */
    @JvmField internal val cancelled = AtomicBoolean(false)

    /** Extra result details; holds the refusal reason of a refused capture. */
    var resultData: Map<String, Any> = emptyMap()
        private set

    /** Reject a malformed capture explicitly instead of silently defaulting values. */
    internal fun refuse(reason: String): Command.Result {
        // resultData is set only by a refusal and keeps its value afterwards.
        resultData = mapOf("reason" to reason)
        MasterLogger.log(
            MasterLogger.Level.ERROR,
            MasterLogger.Component.SYSTEM_HEALTH,
            "execute",
            "capture_refused",
            mapOf<String, Any>("reason" to reason, "command" to rawCommand)
        )
        return Command.Result.FAILURE
    }

    override fun cancel() {
        cancelled.set(true)
        // Outside a burst burstJob is null, so cancel() only sets the flag that the steps check.
        burstJob?.cancel(CancellationException("capture command cancelled"))
    }

    override fun isCancelled(): Boolean = cancelled.get()

    /** True for "capture burst ..." (the burst grammar is handled here, not by CaptureGrammar). */
    private fun isBurstCommand(command: String): Boolean {
        // Splitting on whitespace makes "capture   burst" match. A single word never matches.
        val tokens = command.trim().split(Regex("\\s+"))
        return tokens.size >= 2 && tokens[0].lowercase() == "capture" && tokens[1].lowercase() == "burst"
    }

    /**
     * Apply the configured image resolution (remote for "send", local otherwise) when the
     * command does not give a size. A typed command size always wins.
     */
    private fun withConfiguredSize(context: Context, params: CaptureGrammar.Params): CaptureGrammar.Params =
        if (params.size !is CaptureGrammar.SizeOption.Default) params else params.copy(
            size = getSizeFromConfig(context, params.postAction is CaptureGrammar.PostAction.Send)
        )

    /**
     * Read image resolution from configuration based on capture mode.
     * @param isRemote true for remote_image_resolution, false for local_image_resolution
     * @return SizeOption.Preset with the configured resolution profile code (XL, L, M, S, X or F)
     */
    private fun getSizeFromConfig(context: Context, isRemote: Boolean): CaptureGrammar.SizeOption {
        return try {
            val confManager = ConfManager.getInstance(context)
            val configKey = if (isRemote) "remote_image_resolution" else "local_image_resolution"
            val resolution = confManager.get(configKey)

            // Validate the value is a known preset; otherwise default to "F"
            val validPresets = setOf("XL", "L", "M", "S", "X", "F")
            // Matching ignores case. A null or unknown value becomes "F".
            val finalResolution = resolution?.uppercase()?.takeIf { it in validPresets } ?: "F"

            MasterLogger.log(
                MasterLogger.Level.INFO,
                MasterLogger.Component.SYSTEM_HEALTH,
                "getSizeFromConfig",
                "size_from_config",
                mapOf("config" to (resolution.toString()), "preset" to finalResolution, "is_remote" to isRemote)
            )
            CaptureGrammar.SizeOption.Preset(finalResolution)
        } catch (e: Exception) {
            ExceptionHandler.handle(context, TAG, "read size from configuration", e)
            // Any configuration error falls back to the same "F" preset.
            CaptureGrammar.SizeOption.Preset("F") // Fallback to Full-Frame
        }
    }

    override suspend fun execute(): Command.Result {
        val context = TallevoApplication.appContext

        // A command cancelled before it starts never touches the camera.
        if (cancelled.get()) return Command.Result.CANCELLED

        // A motion trigger may have been superseded by a newer detection generation.
        if (metadata.source == CommandSource.MOTION) {
            // A missing or non-Long generation is passed as -1L.
            val generation = metadata.additionalData["motionGeneration"] as? Long ?: -1L
            if (!MotionController.permitsCapture(context, generation)) return Command.Result.CANCELLED
        }

        // Wake the delivery loop in case it had paused.
        PhotoPipeline.resume(context)

        val startTime = System.currentTimeMillis()
        val result = try {
            executeInternal(context)
        } catch (e: CancellationException) {
            // Only a cancellation requested through cancel() becomes CANCELLED. Any other
            // CancellationException is rethrown so outer cancellation still propagates.
            if (cancelled.get()) Command.Result.CANCELLED else throw e
        }

        try {
            // Detect the command family and destination of the just executed capture
            val normalized = rawCommand.trim().lowercase(Locale.getDefault())
            val parts = normalized.split(Regex("\\s+"))
            // Telemetry classifies the raw text, not the parse result. A refused command is still
            // counted under its family.
            val typeStr = when {
                VideoSpec.isVideoCommand(normalized) -> "video"
                isBurstCommand(normalized) -> "burst"
                else -> "image"
            }
            val postActionStr = when {
                // "send" is checked before "pending", so a command containing both words counts as
                // send.
                parts.contains("send") -> "send"
                parts.contains("pending") -> "pending"
                else -> "keep"
            }
            val elapsedMs = System.currentTimeMillis() - startTime

            Bx5DailyAggregator.recordCaptureTask(
                typeStr,
                postActionStr,
                result == Command.Result.SUCCESS,
                elapsedMs,
                metadata.source
            )
        } catch (e: Exception) {
            // Telemetry failures must never affect capture execution
        }

        return result
    }

    private suspend fun executeInternal(context: Context): Command.Result {
        val trimmed = rawCommand.trim()
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "execute",
            "capture_execution_start",
            mapOf("status" to "starting", "raw_command" to rawCommand)
        )

        // Obtain the manual lifecycle owner needed to bind the camera
        val lifecycleOwner = TallevoApplication.lifecycleOwner as? ManualLifecycleOwner ?: run {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                "execute",
                "lifecycle_owner_error",
                mapOf("error" to "could_not_get_manual_lifecycle_owner")
            )
            return Command.Result.FAILURE
        }

        // ========== VIDEO ROUTE ==========
        if (VideoSpec.isVideoCommand(trimmed)) {
            // VideoSpec.parse must return non-null whenever isVideoCommand is true; otherwise this
            // throws.
            val spec = VideoSpec.parse(trimmed)!!
            return executeVideo(context, spec)
        }

        // ========== IMAGE / BURST ROUTE: an unknown second word is refused
        // rather than captured as a plain image. ==========
        val firstToken = trimmed.split(Regex("\\s+")).getOrNull(1)?.lowercase()
        // Only the second word is checked. A bare "capture" has no second word and goes to the
        // grammar.
        if (firstToken != null && firstToken !in setOf("image", "burst", "keep", "send", "pending")) {
            return refuse("unknown capture family '$firstToken': image, burst or video")
        }
        val burst = if (isBurstCommand(trimmed)) {
            // An invalid burst is refused with the spec's own reason when it gives one.
            BurstSpec.parse(trimmed)
                ?: return refuse(BurstSpec.refusal(trimmed) ?: "invalid burst")
        } else null
        // A burst hands its embedded image command to the grammar; anything else is parsed as
        // typed.
        val imageCommand = burst?.imageCommand ?: trimmed
        when (val parsed = CaptureGrammar.parse(imageCommand)) {
            is CaptureGrammar.Parsed.Ok -> {
                // Apply the configured resolution for the capture's destination.
                val params = withConfiguredSize(context, parsed.params)
                val captureSettings = convertToCaptureSettings(params, context, single = burst == null)
                return try {
                    // The lifecycle is attached on the main thread before any capture. The finally
                    // block below releases it on every path.
                    withContext(Dispatchers.Main) { lifecycleOwner.attachAndStartCapture() }
                    if (burst != null) {
                        executeBurst(context, burst, params, captureSettings)
                    } else {
                        executeSingle(context, params, captureSettings)
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so it is not reported as a capture failure.
                    if (e is CancellationException) throw e
                    ExceptionHandler.handle(context, TAG, "execute capture command", e)
                    Command.Result.FAILURE
                } finally {
                    // NonCancellable so a cancelled capture still releases the lifecycle.
                    withContext(NonCancellable + Dispatchers.Main) { lifecycleOwner.stopNormalUsage() }
                }
            }
            // A capture that cannot be honoured gets no photo; the refusal names the reason.
            is CaptureGrammar.Parsed.Refused -> return refuse(parsed.reason)
        }
    }

    /** Single photo: capture, then deliver through the photo pipeline. */
    private suspend fun executeSingle(
        context: Context,
        params: CaptureGrammar.Params,
        captureSettings: CameraService.CaptureSettings
    ): Command.Result {
        val result = CameraService.getInstance(context).captureImageSuspend(captureSettings)
        // A capture reported as successful but without data is treated as a failure.
        if (!result.success || result.data == null) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                "execute",
                "image_capture_failed",
                mapOf("error" to (result.error.toString()))
            )
            return Command.Result.FAILURE
        }
        logLatency(params, result)
        CaptureSignal.photoTaken(context, metadata.source.name)
        // A single photo is numbered 1 of 1, which gives it the shorter filename.
        val outcome = PhotoPipeline.deliver(context, photoOf(result, params, 1, 1))
        if (!outcome.delivered) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                "execute",
                "image_delivery_failed",
                mapOf("filename" to outcome.filename, "error" to (outcome.error.toString()))
            )
            return Command.Result.FAILURE
        }
        return Command.Result.SUCCESS
    }

    /**
     * Exposure-locked burst over ONE open camera session.
     *
     * For an auto-exposure burst the settled exposure is read first (and traded against
     * the exposure limits when they are set), or else taken from the first photo's
     * metadata, and then held for the remaining photos. Photos are paced on the
     * previous photo's exposure start, spooled, and delivered by a background consumer.
     * A requested "before" count is reported as ignored, since the camera is opened by
     * this capture.
     */
    private suspend fun executeBurst(
        context: Context,
        spec: BurstSpec,
        params: CaptureGrammar.Params,
        captureSettings: CameraService.CaptureSettings
    ): Command.Result = coroutineScope {
        // The burst's scope job is kept so cancel() can stop the capture loop and the consumer
        // together.
        burstJob = coroutineContext[Job]
        val service = CameraService.getInstance(context)
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "executeBurst",
            "burst_start",
            mapOf<String, Any>(
                "count" to spec.count, "interval_ms" to spec.intervalMs,
                "spread" to spec.spread, "camera" to params.camera.toString(),
                "size" to params.size.toString()
            )
        )
        if (spec.before > 0) {
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.SYSTEM_HEALTH,
                "executeBurst",
                "burst_before_ignored",
                mapOf<String, Any>(
                    "before" to spec.before,
                    "reason" to "camera_opened_by_the_trigger"
                )
            )
        }
        // The gaps are computed as if no "before" photos were requested, because those are logged
        // as ignored above.
        val pacingSpec = spec.copy(before = 0)
        val gapsMs = pacingSpec.gaps()

        val session = try {
            service.openSession(captureSettings, true)
        } catch (e: CancellationException) {
            throw e  // structured concurrency, NOT an "unavailable camera"
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.SYSTEM_HEALTH,
                "executeBurst",
                "burst_camera_unavailable",
                mapOf<String, Any>("error" to (e.message ?: e.javaClass.simpleName))
            )
            return@coroutineScope Command.Result.FAILURE
        }

        // Background consumer: delivers spooled photos while the loop keeps firing.
        val pending = Channel<File>(Channel.UNLIMITED)
        // The consumer writes outcomes on Dispatchers.Default while this coroutine reads them
        // after join.
        val outcomes = Collections.synchronizedList(mutableListOf<PhotoPipeline.Outcome>())
        val consumer = launch(Dispatchers.Default) {
            while (true) {
                // receiveCatching fails only after the channel is closed and drained, so every
                // spooled file is delivered before the consumer ends.
                val spooled = pending.receiveCatching().getOrNull() ?: break
                outcomes.add(PhotoPipeline.deliverSpooled(context, spooled))
            }
        }

        val burstStartedNs = SystemClock.elapsedRealtimeNanos()
        val achievedGapsMs = mutableListOf<Long>()
        var holdIso: Int? = null
        var holdExposureNs: Long? = null
        // Request-to-exposure delay of the last successful photo, subtracted from the next gap.
        var sensorLatencyNs = 0L
        var prevTargetNs: Long? = null
        var consecutiveFailures = 0
        var completed = 0

        try {
            // Only when the capture has no explicit exposure pin.
            if (captureSettings.iso == null && captureSettings.exposureTimeNanos == null) {
                val converged = session.awaitExposureSettled()
                if (converged != null) {
                    val limits = captureSettings.exposureLimits
                    // The settled values are traded against the limits only when limits exist.
                    // Otherwise they are held as they are.
                    val traded = if (limits != null) service.tradeExposure(captureSettings, converged, limits) else null
                    holdIso = traded?.iso ?: converged.iso
                    holdExposureNs = traded?.exposureNs ?: converged.exposureTimeNanos
                }
            }

            for (photoIndex in 1..spec.count) {
                if (cancelled.get()) {
                    MasterLogger.log(
                        MasterLogger.Level.WARN,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "executeBurst",
                        "burst_cancelled",
                        mapOf<String, Any>("completed_photos" to completed, "total" to spec.count)
                    )
                    break
                }
                // A session that closed mid-burst ends the loop rather than retrying each
                // remaining photo.
                if (!session.isOpen) {
                    MasterLogger.log(
                        MasterLogger.Level.ERROR,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "executeBurst",
                        "burst_camera_lost",
                        mapOf<String, Any>(
                            "completed_photos" to completed, "total" to spec.count
                        )
                    )
                    break
                }

                val prev = prevTargetNs
                if (prev != null) {
                    // Pace on the previous photo's exposure start plus the requested gap.
                    val gap = if (photoIndex - 2 in gapsMs.indices) gapsMs[photoIndex - 2] else spec.intervalMs
                    // Firing early by the last measured delay makes the exposure, not the request,
                    // land on the gap. For example, with the previous exposure at T, a 1000 ms gap
                    // and a 40 ms delay, the request goes out at T + 960 ms.
                    val triggerNs = prev + gap * 1_000_000 - sensorLatencyNs
                    waitUntil(triggerNs)
                    // A cancel during the wait skips this photo. The next iteration then logs the
                    // cancellation and leaves the loop.
                    if (cancelled.get()) continue
                }

                val result = session.capture(
                    holdIso ?: captureSettings.iso,
                    holdExposureNs ?: captureSettings.exposureTimeNanos
                )
                val bytes = result.data
                if (result.success && bytes != null) {
                    completed++
                    val exposureNs = result.exposureRealtimeNs ?: result.requestedRealtimeNs
                    // Gaps are recorded from the second successful photo on.
                    prevTargetNs?.let { achievedGapsMs.add((exposureNs - it) / 1_000_000) }
                    prevTargetNs = exposureNs
                    // The request-to-exposure delay is clamped to between zero and one interval,
                    // so a late or misdated sensor stamp can never make the next trigger land
                    // before the previous photo's exposure start.
                    sensorLatencyNs = (exposureNs - result.requestedRealtimeNs).coerceIn(0L, spec.intervalMs * 1_000_000)

                    // Without a held exposure yet, lock the values this photo was taken with.
                    if (holdIso == null && holdExposureNs == null) {
                        val metaIso = result.metadata?.iso
                        val metaExposure = result.metadata?.exposureTimeNanos
                        if (metaIso != null && metaExposure != null) {
                            holdIso = metaIso
                            holdExposureNs = metaExposure
                            MasterLogger.log(
                                MasterLogger.Level.INFO,
                                MasterLogger.Component.SYSTEM_HEALTH, "executeBurst",
                                "burst_exposure_locked",
                                mapOf<String, Any>(
                                    "iso" to metaIso,
                                    "shutter_ns" to metaExposure,
                                    "from_photo" to photoIndex
                                )
                            )
                        } else {
                            MasterLogger.log(
                                MasterLogger.Level.WARN,
                                MasterLogger.Component.SYSTEM_HEALTH,
                                "executeBurst",
                                "burst_no_exposure_lock",
                                mapOf<String, Any>("photo" to photoIndex, "continuing_auto_mode" to true)
                            )
                        }
                    }

                    CaptureSignal.photoTaken(context, metadata.source.name)
                    pending.send(PhotoPipeline.spool(context, photoOf(result, params, photoIndex, spec.count)))
                    MasterLogger.log(
                        MasterLogger.Level.INFO,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "executeBurst",
                        "burst_photo_captured",
                        mapOf<String, Any>(
                            "photo" to "$photoIndex/${spec.count}",
                            "size_bytes" to bytes.size,
                            "call_to_jpeg_ms" to (result.receivedRealtimeNs - result.requestedRealtimeNs) / 1_000_000,
                            "call_to_exposure_ms" to sensorLatencyNs / 1_000_000,
                            "gap_since_previous_ms" to (achievedGapsMs.lastOrNull()?.toString() ?: "first"),
                            // Whether the exposure start came from the sensor or fell back to the request time.
                            "exposure_dated_by" to if (result.exposureRealtimeNs != null) "sensor" else "request"
                        )
                    )
                    // A success resets the failure count, so only MAX_CONSECUTIVE_FAILURES
                    // failures in a row abort the burst.
                    consecutiveFailures = 0
                } else {
                    consecutiveFailures++
                    MasterLogger.log(
                        MasterLogger.Level.ERROR,
                        MasterLogger.Component.SYSTEM_HEALTH,
                        "executeBurst",
                        "burst_photo_failed",
                        mapOf<String, Any>(
                            "photo" to "$photoIndex/${spec.count}",
                            "error" to (result.error ?: "unknown"),
                            "consecutive_failures" to consecutiveFailures
                        )
                    )
                    if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                        MasterLogger.log(
                            MasterLogger.Level.ERROR,
                            MasterLogger.Component.SYSTEM_HEALTH,
                            "executeBurst",
                            "burst_aborted",
                            mapOf<String, Any>(
                                "reason" to "too_many_consecutive_failures",
                                "completed_photos" to completed,
                                "total_requested" to spec.count
                            )
                        )
                        break
                    }
                }
            }
        } finally {
            // Release the camera first, then end the delivery queue.
            session.close()
            pending.close()
        }
        // The consumer is joined before outcomes are counted, so the count covers every spooled
        // photo.
        consumer.join()

        val elapsedMs = (SystemClock.elapsedRealtimeNanos() - burstStartedNs) / 1_000_000
        val delivered = outcomes.count { it.delivered }
        // Success needs every requested photo delivered. A burst cut short by failures, a lost
        // camera or cancellation returns FAILURE.
        val allDelivered = delivered == spec.count
        MasterLogger.log(
            if (allDelivered) MasterLogger.Level.INFO else MasterLogger.Level.ERROR,
            MasterLogger.Component.SYSTEM_HEALTH,
            "executeBurst",
            "burst_complete",
            mapOf<String, Any>(
                "requested" to spec.count,
                "taken" to completed,
                "delivered" to delivered,
                "requested_interval_ms" to spec.intervalMs,
                // achieved gaps = successive exposure-start deltas
                "mean_gap_ms" to if (achievedGapsMs.isEmpty()) "n/a" else achievedGapsMs.average().toLong().toString(),
                "min_gap_ms" to (achievedGapsMs.minOrNull()?.toString() ?: "n/a"),
                "max_gap_ms" to (achievedGapsMs.maxOrNull()?.toString() ?: "n/a"),
                "total_ms" to elapsedMs
            )
        )
        return@coroutineScope if (allDelivered) Command.Result.SUCCESS
        else Command.Result.FAILURE
    }

    /**
     * Record a video: validate the spec, then record while holding the camera exclusively
     * for the duration plus a margin.
     */
    private suspend fun executeVideo(context: Context, spec: VideoSpec): Command.Result {
        val videoRefusal = spec.refusal
        if (videoRefusal != null) return refuse(videoRefusal)
        val parsed = CaptureGrammar.parse(spec.imageCommand)
        if (parsed !is CaptureGrammar.Parsed.Ok) {
            // This cast holds because Parsed has only the Ok and Refused cases, as the exhaustive
            // when in executeInternal shows.
            return refuse((parsed as CaptureGrammar.Parsed.Refused).reason)
        }
        val captureSettings = convertToCaptureSettings(parsed.params, context)
        val repository = VideoRepository.getInstance(context)
        val recorder = VideoRecorder(context)
        return try {
            val service = CameraService.getInstance(context)
            // The camera hold covers the recording plus a 60 s margin. For example, a 30 s video
            // holds it for at most 90 s.
            val maxCameraTimeMs = spec.durationMs + VIDEO_WAKELOCK_MARGIN_MS

            service.withExclusiveCamera(maxCameraTimeMs) {
                recordVideo(recorder, captureSettings, spec, context, repository, this@CaptureCommand)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.CAMERA_SERVICE,
                "record_video",
                "video_recording_failed",
                mapOf<String, Any>("error" to (e.message ?: e.javaClass.simpleName), "type" to e.javaClass.simpleName)
            )
            Command.Result.FAILURE
        }
    }

    /**
     * Wait until an absolute elapsed-realtime target (nanos), so the time spent by the
     * previous capture is taken out of the gap instead of added to it.
     */
    private suspend fun waitUntil(targetNs: Long) {
        // A positive value means the wait started after the target had already passed.
        val lateAtEntryMs = (SystemClock.elapsedRealtimeNanos() - targetNs) / 1_000_000
        while (!cancelled.get()) {
            // The remaining time is truncated to whole milliseconds, so the wait ends when less
            // than 1 ms remains and may fire up to 1 ms early.
            val remainingMs = (targetNs - SystemClock.elapsedRealtimeNanos()) / 1_000_000
            if (remainingMs <= 0) break
            CaptureHeartbeat.beat("burst_pacing")
            // Sleeping in slices of at most 250 ms bounds the reaction time to cancel() and keeps
            // the heartbeat beating through long gaps.
            delay(remainingMs.coerceAtMost(250L))  // re-check cancellation at least every 250 ms
        }
        val lateAtExitMs = (SystemClock.elapsedRealtimeNanos() - targetNs) / 1_000_000
        MasterLogger.log(
            MasterLogger.Level.DEBUG,
            MasterLogger.Component.SYSTEM_HEALTH,
            "executeBurst",
            "burst_pacing_done",
            // Positive = late.
            mapOf<String, Any>(
                "late_at_entry_ms" to lateAtEntryMs,
                "late_at_exit_ms" to lateAtExitMs
            )
        )
    }

    private fun photoOf(
        result: CameraService.CaptureResult,
        params: CaptureGrammar.Params,
        photoIndex: Int,
        totalCount: Int
    ): PhotoPipeline.Photo {
        // A burst name adds milliseconds and the 1-based index, so photos taken in the same second
        // never share a name.
        val pattern = if (totalCount > 1) "yyyyMMdd_HHmmss_SSS" else "yyyyMMdd_HHmmss"
        val formatted = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(result.capturedAtMs))
        val bytes = requireNotNull(result.data)
        val filename = if (totalCount > 1) "TALLEVO_${formatted}_$photoIndex.jpg" else "TALLEVO_$formatted.jpg"
        return PhotoPipeline.Photo(
            bytes,
            filename,
            result.capturedAtMs,
            params.postAction,
            params.size,
            getCameraId(params.camera),
            getCameraTypeString(params.camera),
            metadata.source,
            getCommandDetails(),
            metadata.additionalData["motionTrigger"] as? String,
            photoIndex,
            totalCount,
            // The values the photo was actually exposed with; null when the frame carried no metadata.
            result.metadata?.let {
                ExifMetadata.Exposure(
                    it.exposureTimeNanos,
                    it.iso,
                    it.aperture?.toDouble(),
                    it.focalLengthMm?.toDouble(),
                    it.focusDistance?.toDouble(),
                    // Exposure regime: bracketed > manual (AE off) > auto; unknown AE mode names nothing.
                    when {
                        // A bracketed frame is labelled "bracket" whatever its AE mode says.
                        it.bracketed -> "bracket"
                        it.aeMode == CaptureRequest.CONTROL_AE_MODE_OFF -> "manual"
                        it.aeMode != null -> "auto"
                        else -> null
                    }
                )
            }
        )
    }

    private fun getCommandDetails(): String = when (metadata.source) {
        // A cron capture is described by its cron line when one was passed. Otherwise the raw
        // command is used.
        CommandSource.CRON -> (metadata.additionalData["cronLine"] as? String) ?: rawCommand
        CommandSource.APP -> "manual_capture"
        else -> rawCommand
    }

    /** Log request, exposure and trigger latencies of a single capture. */
    private fun logLatency(params: CaptureGrammar.Params, result: CameraService.CaptureResult) {
        // A missing or non-positive detection time leaves the trigger latencies "unavailable".
        val triggerNs = (metadata.additionalData["motionDetectedNs"] as? Long)?.takeIf { it > 0 }
        val exposureNs = result.exposureRealtimeNs   // may be null when the sensor gave no stamp
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.CAMERA_SERVICE, "capture", "capture_latency",
            mapOf(
                "camera" to params.camera.toString(),
                "source" to metadata.source.name,
                "callToJpegMs" to ((result.receivedRealtimeNs - result.requestedRealtimeNs) / 1_000_000.0),
                "callToExposureMs" to (exposureNs?.let { (it - result.requestedRealtimeNs) / 1_000_000.0 } ?: "unavailable"),
                "triggerToJpegMs" to (triggerNs?.let { (result.receivedRealtimeNs - it) / 1_000_000.0 } ?: "unavailable"),
                "triggerToExposureMs" to (exposureNs?.let { nsE ->
                    triggerNs?.let { (nsE - it) / 1_000_000.0 } ?: "unavailable"
                } ?: "unavailable")
            )
        )
    }

    /**
     * Convert grammar parameters (camera, size, exposure, focus, noise reduction,
     * edge, and white balance) directly into CaptureSettings.
     */
    private fun convertToCaptureSettings(
        params: CaptureGrammar.Params,
        context: Context,
        // True for a stand-alone capture (not one photo of a burst): only a motion-triggered
        // single may switch to the detection night exposure.
        single: Boolean = false
    ): CameraService.CaptureSettings {

        // Map camera identity
        val (camera, cameraId) = when (params.camera) {
            CaptureGrammar.CameraId.DEFAULT -> CameraService.CameraSelection.DEFAULT to null
            CaptureGrammar.CameraId.FRONT -> CameraService.CameraSelection.FRONT to CameraLens.idFor(context, "front")
            CaptureGrammar.CameraId.BACK -> CameraService.CameraSelection.BACK to null
            CaptureGrammar.CameraId.MAIN -> CameraService.CameraSelection.BACK to CameraLens.idFor(context, "main")
            CaptureGrammar.CameraId.WIDE -> CameraService.CameraSelection.BACK to CameraLens.idFor(context, "wide")
        }

        // Resolution in megapixels (null == no cap).
        val megapixels = when (val size = params.size) {
            is CaptureGrammar.SizeOption.Preset -> when (size.profile) {
                "F" -> 24f
                "S" -> 1.2f
                "X" -> null      // maximum
                "XL" -> 12f
                "L" -> 5f
                "M" -> 2.8f
                else -> 24f
            }
            is CaptureGrammar.SizeOption.Exact -> size.width * size.height / 1_000_000f
            CaptureGrammar.SizeOption.Default -> null
        }

        // Map exposure parameters
        val (iso, isoMin, isoMax, exposureTimeNanos, shutterMinNs, shutterMaxNs, evComp) =
            when (val exp = params.exposure) {
                is CaptureGrammar.ExposureConfig.Auto -> {
                    AutoExposurePayload(
                        iso = null,
                        isoMin = exp.isoMin,
                        isoMax = exp.isoMax,
                        exposureTimeNanos = null,
                        shutterMinNs = exp.shutterMinMs?.let { it * 1_000_000L },
                        shutterMaxNs = exp.shutterMaxMs?.let { it * 1_000_000L },
                        evComp = exp.ev
                    )
                }
                is CaptureGrammar.ExposureConfig.Manual -> {
                    AutoExposurePayload(
                        iso = exp.iso,
                        isoMin = null,
                        isoMax = null,
                        exposureTimeNanos = exp.shutterMs * 1_000_000L,
                        shutterMinNs = null,
                        shutterMaxNs = null,
                        evComp = null
                    )
                }
            }

        // Map focus, noise reduction, edge and white balance enums
        val focusMode = when (params.focus) {
            CaptureGrammar.FocusOption.AUTO -> CameraService.FocusMode.AUTO
            CaptureGrammar.FocusOption.INFINITY -> CameraService.FocusMode.INFINITY
            CaptureGrammar.FocusOption.MACRO -> CameraService.FocusMode.MACRO
        }

        val noiseReduction = when (params.noiseReduction) {
            CaptureGrammar.NoiseReductionOption.OFF -> CameraService.NoiseReductionMode.OFF
            CaptureGrammar.NoiseReductionOption.FAST -> CameraService.NoiseReductionMode.FAST
            CaptureGrammar.NoiseReductionOption.HIGH -> CameraService.NoiseReductionMode.HIGH_QUALITY
        }

        val edgeMode = when (params.edge) {
            CaptureGrammar.EdgeOption.OFF -> CameraService.EdgeMode.OFF
            CaptureGrammar.EdgeOption.FAST -> CameraService.EdgeMode.FAST
            CaptureGrammar.EdgeOption.HIGH -> CameraService.EdgeMode.HIGH_QUALITY
        }

        val whiteBalance = mapWhiteBalance(params.wb)

        // A motion-triggered shot may carry the detection's exposure (JSON: iso, exposureNs, ev100).
        // A dark scene (EV100 < 3.0) on a motion single switches to the night exposure instead.
        val motionExposure = metadata.additionalData["motionExposure"] as? String
        val motionExposureJson = motionExposure?.let { runCatching { JSONObject(it) }.getOrNull() }
        // The detection night exposure needs a stand-alone motion capture, the merged "hdr"
        // setting and a finite ev100 below 3.0. A missing ev100 reads as NaN and never qualifies.
        val detectionNight = single && metadata.source == CommandSource.MOTION &&
            DetectionNightPhoto.merged("hdr") &&
            ((motionExposureJson?.optDouble("ev100") ?: Double.NaN).let { !it.isInfinite() && !it.isNaN() && it < 3.0 })
        // In the night case the detection's ISO and shutter are dropped, so they do not pin the
        // exposure.
        val motionExposureUsed = if (detectionNight) null else motionExposureJson
        // optInt and optLong return 0 for a missing key. Non-positive values are filtered out, so
        // they count as not given.
        val motionIso = motionExposureUsed?.optInt("iso")?.takeIf { it > 0 }
        val motionExposureNs = motionExposureUsed?.optLong("exposureNs")?.takeIf { it > 0L }

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.SYSTEM_HEALTH,
            "convertToCaptureSettings",
            "convert_to_capture_settings",
            mapOf(
                "camera_id" to cameraId.toString(), "resolution_mpx" to megapixels.toString(),
                "iso" to (motionIso ?: iso).toString(),
                "iso_min" to isoMin.toString(), "iso_max" to isoMax.toString(),
                "exposure_time_ns" to (motionExposureNs ?: exposureTimeNanos).toString(),
                "exposure_min_ns" to shutterMinNs.toString(), "exposure_max_ns" to shutterMaxNs.toString(),
                "detection_night" to detectionNight.toString(), "focus_mode" to focusMode.toString(),
                "noise_reduction" to noiseReduction.toString(), "edge_mode" to edgeMode.toString(),
                "wb" to whiteBalance.toString()
            )
        )

        val exposureLimits = exposureLimitsFor(
            context,
            pinned = motionIso != null || motionExposureNs != null || iso != null || exposureTimeNanos != null,
            isoMin = isoMin,
            isoMax = isoMax,
            shutterMinNs = shutterMinNs,
            shutterMaxNs = shutterMaxNs
        )
        // Night mode applies only when nothing pins the exposure.
        val hdr = iso == null && exposureTimeNanos == null && motionIso == null && motionExposureNs == null &&
            (if (metadata.source == CommandSource.MOTION) DetectionNightPhoto.merged("hdr")
            else ConfManager.getInstance(context).get("capture_night") in setOf("iso", "hdr"))
        // Motion captures always pass "hdr" as the night mode. Other sources pass capture_night as
        // configured, which may be null.
        val nightMode = if (metadata.source != CommandSource.MOTION) {
            ConfManager.getInstance(context).get("capture_night")
        } else "hdr"

        return CameraService.CaptureSettings(
            camera,
            cameraId,
            megapixels,
            false,
            focusMode,
            "Auto",
            motionIso ?: iso,
            isoMin,
            isoMax,
            motionExposureNs ?: exposureTimeNanos,
            shutterMinNs,
            shutterMaxNs,
            evComp,
            hdr,
            nightMode,
            metadata.source == CommandSource.MOTION,
            false,
            whiteBalance,
            noiseReduction,
            edgeMode,
            exposureLimits
        )
    }

    /** Exposure values mapped from the grammar's auto or manual exposure. */
    private data class AutoExposurePayload(
        val iso: Int?,
        val isoMin: Int?,
        val isoMax: Int?,
        val exposureTimeNanos: Long?,
        val shutterMinNs: Long?,
        val shutterMaxNs: Long?,
        val evComp: Float?
    )

    /**
     * The ISO/shutter trade bounds for an unpinned capture, or null to leave the
     * exposure untouched: pinned captures and motion captures without command
     * ceilings get none. Command ceilings win; otherwise the configured
     * capture_iso_max / capture_shutter_max are used.
     */
    private fun exposureLimitsFor(
        context: Context,
        pinned: Boolean,
        isoMin: Int?,
        isoMax: Int?,
        shutterMinNs: Long?,
        shutterMaxNs: Long?
    ): ExposureTrade.Limits? {
        /**
         * Pinned captures get no trade bounds at all, even when ceilings were typed.
         */
        if (pinned) return null
        /**
         * Command ceilings win over configuration. A missing half defaults: for example, an ISO
         * ceiling of 800 alone gives Limits(800, 1_000_000_000 ns).
         */
        if (isoMax != null || shutterMaxNs != null) {
            return ExposureTrade.Limits(
                isoMax ?: 6400,
                shutterMaxNs ?: DEFAULT_SHUTTER_MAX_NS,
                isoMin,
                shutterMinNs
            )
        }
        val manager = ConfManager.getInstance(context)
        /**
         * A motion capture without command ceilings never takes the configured limits.
         */
        if (metadata.source == CommandSource.MOTION) return null
        val isoMaxConf = manager.get("capture_iso_max") ?: return null
        /**
         * A missing, non-numeric or non-positive capture_iso_max disables the limits entirely.
         */
        val isoMaxValue = isoMaxConf.toIntOrNull()?.takeIf { it > 0 } ?: return null
        /**
         * A missing or invalid capture_shutter_max falls back to 1000 ms, which is 1_000_000_000
         * ns.
         */
        val shutterMaxMs = manager.get("capture_shutter_max")?.toLongOrNull()?.takeIf { it > 0 } ?: 1000L
        return ExposureTrade.Limits(isoMaxValue, shutterMaxMs * 1_000_000L, isoMin, shutterMinNs)
    }

    private fun mapWhiteBalance(wb: CaptureGrammar.WhiteBalance): CameraService.WhiteBalanceMode = when (wb) {
        CaptureGrammar.WhiteBalance.AUTO -> CameraService.WhiteBalanceMode.AUTO
        CaptureGrammar.WhiteBalance.INCANDESCENT -> CameraService.WhiteBalanceMode.INCANDESCENT
        CaptureGrammar.WhiteBalance.FLUORESCENT -> CameraService.WhiteBalanceMode.FLUORESCENT
        CaptureGrammar.WhiteBalance.DAYLIGHT -> CameraService.WhiteBalanceMode.DAYLIGHT
        CaptureGrammar.WhiteBalance.CLOUDY -> CameraService.WhiteBalanceMode.CLOUDY
        CaptureGrammar.WhiteBalance.SHADE -> CameraService.WhiteBalanceMode.SHADE
    }

    /** Retrieve device-specific camera ID based on type */
    private fun getCameraId(camera: CaptureGrammar.CameraId): String? {
        val context = TallevoApplication.appContext
        return when (camera) {
            CaptureGrammar.CameraId.FRONT -> CameraLens.idFor(context, "front")
            CaptureGrammar.CameraId.MAIN -> CameraLens.idFor(context, "main")
            CaptureGrammar.CameraId.WIDE -> CameraLens.idFor(context, "wide")
            else -> null
        }
    }

    /** Map grammar camera identifier to string representation */
    private fun getCameraTypeString(camera: CaptureGrammar.CameraId): String = when (camera) {
        CaptureGrammar.CameraId.DEFAULT -> "DEFAULT"
        CaptureGrammar.CameraId.FRONT -> "FRONT"
        CaptureGrammar.CameraId.BACK -> "BACK"
        CaptureGrammar.CameraId.MAIN -> "MAIN"
        CaptureGrammar.CameraId.WIDE -> "WIDE"
    }
}
