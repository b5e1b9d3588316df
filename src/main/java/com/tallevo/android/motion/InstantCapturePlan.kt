package com.tallevo.android.motion

import android.content.Context
import com.tallevo.android.util.CameraLens

/**
 * An automatic photo or burst capture, parsed from a motion capture command.
 */
internal data class InstantCapturePlan(
    val camera: String,
    val cameraId: String,
    val megapixels: Double,
    val count: Int,
    val intervalMs: Long,
    /** One of "keep", "send" or "pending". */
    val post: String,
) {
    /**
     * Keeps the preferred id when the device lookup returns null.
     */
    fun onDevice(context: Context): InstantCapturePlan = copy(
        cameraId = CameraLens.idFor(context, camera) ?: cameraId,
    )

    companion object {
        fun parse(context: Context, command: String): InstantCapturePlan =
            parse(command).onDevice(context)

        fun parse(command: String): InstantCapturePlan {
            // validateCapture returns null for a valid command.
            require(MotionConfig.validateCapture(command) == null) {
                "Invalid motion capture command"
            }
            // Lowercased, so keys, values and the mode word compare case-insensitively.
            val parts = command.trim().lowercase().split(Regex("\\s+"))
            val options = linkedMapOf<String, String>()
            var post = "keep"
            // Options start at the third word. parts[1] is the mode, checked for "burst" below.
            var index = 2
            while (index < parts.size) {
                val key = parts[index]
                // Post words stand alone without a value; the last one given wins.
                if (key in setOf("keep", "send", "pending")) {
                    post = key; index += 1; continue
                }
                // Other keys take the next word as value; a repeated key keeps its later value.
                options[key] = parts[index + 1]
                index += 2
            }
            require(options.keys.all { it in setOf("camera", "size", "count", "interval", "spread", "before", "expo", "wb") }) {
                "Instant mode supports automatic photo/burst: camera, size S/M/L/XL, count, interval, spread, before, send/keep/pending"
            }
            require(options["expo"] in setOf(null, "auto") && options["wb"] in setOf(null, "auto")) {
                "Instant mode requires automatic exposure and white balance"
            }
            val camera = options["camera"] ?: "default"
            val cameraId = checkNotNull(CameraLens.preferredId(camera)) {
                "Instant camera unavailable"
            }
            val megapixels = when (options["size"]) {
                null, "xl", "default" -> 12.0
                "l" -> 5.0
                "m" -> 2.8
                "s" -> 1.2
                else -> throw IllegalStateException("Instant mode supports native sizes S, M, L or XL")
            }
            // A burst must name a count; getValue throws when it is absent.
            val count = if (parts[1] == "burst") options.getValue("count").toInt() else 1
            require(count in 1..20) { "Instant burst: 1 to 20 photos" }
            val intervalMs = options["interval"]?.let { value ->
                val unit = when {
                    // "ms" is tested before "s" because "500ms" also ends in "s". A bare number
                    // means minutes.
                    value.endsWith("ms") -> 1L
                    value.endsWith("s") -> 1_000L
                    else -> 60_000L
                }
                // Only leading digits count: "2s" gives 2000 ms, "1.5s" gives 1000 ms. Without
                // interval the default is 3000 ms.
                value.takeWhile(Char::isDigit).toLong() * unit
            } ?: 3_000L
            require(intervalMs in 100L..60_000L) {
                "Instant burst interval: 100 ms to 60 s"
            }
            return InstantCapturePlan(camera, cameraId, megapixels, count, intervalMs, post)
        }
    }
}
