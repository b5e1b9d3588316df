/*
 * Parses a "capture video" command line into a VideoSpec with duration, frame rate, codec and
 * frame size, plus a refusal message when the request cannot be honoured. parse splits on
 * whitespace, takes keyword/value pairs for duration, framerate, size and videoformat, and keeps
 * every other token, in order, for a "capture image" command. Validation runs only after the whole
 * scan, and just the first failing check becomes the refusal. A spec is still returned in that
 * case, with defaults filled in.
 */
package com.tallevo.android.command.impl

/**
 * Parse de la commande `capture video [duration <f/m/s>] [size <W>x<H>|S|M|L|XL|F|X] [videoformat <codec>[/<container>]] [framerate <n>] [<send>|<keep>|<pending>]`.
 *
 * `duration` est obligatoire (1 s à 10 min). Les paramètres image inertes
 * pour la vidéo sont refusés quand l'utilisateur les a demandés, et seul le
 * post-traitement `keep` est accepté. Les entrées non consommées ici sont
 * renvoyées dans [imageCommand].
 */
data class VideoSpec(
    val durationMs: Long,
    val framerate: Int,
    val codec: Codec,
    val size: Size,
    val imageCommand: String,
    val refusal: String? = null,
) {
    enum class Codec(val token: String) { H264("h264"), H265("h265") }

    sealed class Size {
        data class Preset(val profile: String, val width: Int, val height: Int) : Size()
        data class Exact(val width: Int, val height: Int) : Size()

        /**
         * Width times height for either variant, e.g. 1920 × 1080 = 2,073,600 for preset L.
         */
        val pixels: Int
            get() = when (this) {
                is Preset -> width * height
                is Exact -> width * height
            }
    }

    companion object {
        const val MIN_DURATION_MS = 1_000L
        const val MAX_DURATION_MS = 600_000L

        const val DEFAULT_FRAMERATE = 30

        /** Entrées image inertes pour la vidéo. */
        val INERT_FOR_VIDEO = setOf("nr", "edge", "isomin", "isomax", "shuttermin", "shuttermax")

        /** Post-traitements acceptés. */
        val ALLOWED_POSTS = setOf("keep")

        /** Profils nommés de `size`. */
        private val PRESETS = mapOf(
            "S" to Size.Preset("S", 854, 480),
            "M" to Size.Preset("M", 1280, 720),
            "L" to Size.Preset("L", 1920, 1080),
            "XL" to Size.Preset("XL", 3840, 2160),
            "F" to Size.Preset("F", 3840, 2160),
            "X" to Size.Preset("X", 3840, 2160),
        )

        /**
         * Used when no size keyword appears, and also kept when the size value is bad, since that
         * case only records sizeError.
         */
        val DEFAULT_SIZE = PRESETS.getValue("L")

        fun isVideoCommand(command: String): Boolean {
            val tokens = command.trim().split(Regex("\\s+"))
            // True only when the first two whitespace-separated tokens are capture and video, in
            // any case; later tokens are not examined.
            return tokens.size >= 2 && tokens[0].equals("capture", ignoreCase = true) &&
                tokens[1].equals("video", ignoreCase = true)
        }

        fun parse(command: String): VideoSpec? {
            val tokens = command.trim().split(Regex("\\s+"))
            // Null means the command is not a video capture at all, which is distinct from a spec
            // with a refusal.
            if (!isVideoCommand(command)) return null

            var durationMs: Long? = null
            var durationTouched = false
            var framerate: Int? = null
            var framerateError: String? = null
            var size: Size = DEFAULT_SIZE
            var sizeError: String? = null
            var formatValue: String? = null
            val imageTokens = mutableListOf<String>()

            // Scanning starts after "capture video". Each keyword takes the next token as its
            // value even if that is another keyword, so "duration size L" reads "size" as the
            // duration and then treats L as a leftover token. A repeated duration or videoformat
            // replaces the earlier value.
            var i = 2
            while (i < tokens.size) {
                when (tokens[i].lowercase()) {
                    "duration" -> {
                        durationMs = tokens.getOrNull(i + 1)?.let { BurstSpec.parseDuration(it) }
                        // A missing or unparseable value leaves durationMs null, which gets the
                        // same refusal as an absent keyword.
                        durationTouched = true
                        i += 2
                    }
                    "framerate" -> {
                        val n = tokens.getOrNull(i + 1)
                        framerate = n?.toIntOrNull()
                        if (framerate == null) {
                            // Kept apart from framerate so that a non-number is refused rather
                            // than silently replaced by the default of 30.
                            framerateError = "framerate wants a number, got '${n ?: ""}'"
                        }
                        i += 2
                    }
                    "size" -> {
                        val sizeValue = tokens.getOrNull(i + 1)
                        val parsed = sizeValue?.let { parseSize(it) }
                        if (parsed != null) {
                            size = parsed
                        } else {
                            sizeError = "unknown size '${sizeValue ?: ""}'"
                        }
                        i += 2
                    }
                    "videoformat" -> {
                        // Lowercased so that parseFormat matches codec and container names in any
                        // case.
                        formatValue = tokens.getOrNull(i + 1)?.lowercase()
                        i += 2
                    }
                    else -> {
                        // Leftovers keep their original case and order for the image parser.
                        imageTokens.add(tokens[i])
                        i++
                    }
                }
            }

            val (codec, formatError) = parseFormat(formatValue)
            val inertFound = imageTokens.map { it.lowercase() }.filter { it in INERT_FOR_VIDEO }
            // The first send or pending token wins, else keep. The token also stays in
            // imageTokens.
            val post = imageTokens.map { it.lowercase() }
                .firstOrNull { it in setOf("send", "pending") } ?: "keep"

            // Checks run in a fixed order. For example, "capture video framerate 0 size Q" with no
            // duration reports only the missing duration.
            val refusal = when {
                !durationTouched || durationMs == null ->
                    "a video needs a duration (e.g. duration 45s)"
                durationMs!! < MIN_DURATION_MS -> "duration below 1 s"
                durationMs!! > MAX_DURATION_MS -> "duration above 10 min"
                framerateError != null -> framerateError
                framerate != null && framerate!! <= 0 -> "invalid framerate"
                formatError != null -> formatError
                sizeError != null -> sizeError
                inertFound.isNotEmpty() ->
                    "${inertFound.joinToString(", ")} do not apply to a video"
                post !in ALLOWED_POSTS ->
                    "post '$post' not available for a video yet: keep only"
                else -> null
            }

            // With a refusal, durationMs may be the placeholder 0 and framerate the default 30.
            return VideoSpec(
                durationMs = durationMs ?: 0L,
                framerate = framerate ?: DEFAULT_FRAMERATE,
                codec = codec,
                size = size,
                // Les entrées non consommées ici passent telles quelles au parse image.
                imageCommand = ("capture image " + imageTokens.joinToString(" ")).trim(),
                refusal = refusal,
            )
        }

        private fun parseSize(text: String): Size? {
            // The whole value must be WxH, with x matched in either case, so "1280X720" is
            // accepted. A zero side, as in "0x720", yields null and so an unknown size.
            Regex("(\\d+)x(\\d+)", RegexOption.IGNORE_CASE).matchEntire(text)?.let {
                val (w, h) = it.destructured
                val size = Size.Exact(w.toInt(), h.toInt())
                return if (size.width > 0 && size.height > 0) size else null
            }
            // Preset names match in any case, so "xl" gives 3840×2160.
            return PRESETS[text.uppercase()]
        }

        private fun parseFormat(format: String?): Pair<Codec, String?> {
            // Without videoformat, H264 is used and no error is raised.
            if (format == null) return Codec.H264 to null
            val codecToken = format.substringBefore('/')
            // Without a slash the container is "default". So "hevc" gives H265, while "h265/mkv"
            // gives H265 with a container error.
            val containerToken = format.substringAfter('/', "default")
            val codec = when (codecToken) {
                "h264" -> Codec.H264
                "h265", "hevc" -> Codec.H265
                "default" -> Codec.H264
                else -> return Codec.H264 to "codec '$codecToken' not supported (h264, h265)"
            }
            if (containerToken !in setOf("mp4", "default")) {
                return codec to "container '$containerToken' not supported (mp4)"
            }
            return codec to null
        }
    }
}
