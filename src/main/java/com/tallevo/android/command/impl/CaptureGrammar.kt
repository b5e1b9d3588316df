package com.tallevo.android.command.impl

/**
 * Grammar of the image capture line:
 * `capture image [camera default|back|front|main|wide] [size default|S|M|L|XL|F|X|<W>x<H>]
 * [expo auto|manual] [iso <n>] [shutter <d>] [isomin <n>] [isomax <n>] [shuttermin <d>]
 * [shuttermax <d>] [ev <-10..10>] [wb auto|incandescent|fluorescent|daylight|cloudy|shade]
 * [nr off|fast|high] [edge off|fast|high] [focus auto|infinity|macro] [keep|send|pending]`.
 *
 * `capture keep|send|pending` is the short form of a default image with that post-action.
 * Durations are `500ms`, `2s`, `1m` (see [BurstSpec.parseDuration]). Keys and values ignore
 * case; a key may appear once; the post-action, when given, is the last word (default keep).
 * A malformed line is refused with its reason instead of silently defaulting.
 */
object CaptureGrammar {

    sealed class Parsed {
        data class Ok(val params: Params) : Parsed()
        data class Refused(val reason: String) : Parsed()
    }

    data class Params(
        val camera: CameraId = CameraId.DEFAULT,
        val size: SizeOption = SizeOption.Default,
        val postAction: PostAction = PostAction.Keep,
        val exposure: ExposureConfig = ExposureConfig.Auto(),
        val focus: FocusOption = FocusOption.AUTO,
        val noiseReduction: NoiseReductionOption = NoiseReductionOption.FAST,
        val edge: EdgeOption = EdgeOption.FAST,
        val wb: WhiteBalance = WhiteBalance.AUTO,
    )

    sealed class SizeOption {
        object Default : SizeOption() { override fun toString() = "Default" }
        data class Preset(val profile: String) : SizeOption()
        data class Exact(val width: Int, val height: Int) : SizeOption()
    }

    sealed class PostAction {
        object Send : PostAction() { override fun toString() = "Send" }
        object Keep : PostAction() { override fun toString() = "Keep" }
        object Pending : PostAction() { override fun toString() = "Pending" }
    }

    enum class CameraId { DEFAULT, FRONT, BACK, MAIN, WIDE }

    sealed class ExposureConfig {
        data class Auto(
            val isoMin: Int? = null,
            val isoMax: Int? = null,
            val shutterMinMs: Long? = null,
            val shutterMaxMs: Long? = null,
            val ev: Float? = null,
        ) : ExposureConfig()
        data class Manual(val iso: Int, val shutterMs: Long) : ExposureConfig()
    }

    enum class FocusOption { AUTO, INFINITY, MACRO }
    enum class NoiseReductionOption { OFF, FAST, HIGH }
    enum class EdgeOption { OFF, FAST, HIGH }
    enum class WhiteBalance { AUTO, INCANDESCENT, FLUORESCENT, DAYLIGHT, CLOUDY, SHADE }

    /** Named size profiles (see CaptureCommand's megapixel table). */
    val SIZE_PRESETS = setOf("S", "M", "L", "XL", "F", "X")

    private val POSTS = mapOf(
        "keep" to PostAction.Keep,
        "send" to PostAction.Send,
        "pending" to PostAction.Pending,
    )

    /** Why the line is refused, or null when it parses. */
    fun refusal(command: String): String? = (parse(command) as? Parsed.Refused)?.reason

    fun parse(command: String): Parsed {
        val words = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty() || !words[0].equals("capture", ignoreCase = true)) {
            return Parsed.Refused("expected 'capture image ...'")
        }
        val family = words.getOrNull(1)?.lowercase()
        // "capture" alone and "capture keep|send|pending" are a default image.
        var i = when (family) {
            null -> 2
            "image" -> 2
            in POSTS -> 1
            else -> return Parsed.Refused("expected 'capture image ...', got '$family'")
        }

        var params = Params()
        val seen = HashSet<String>()
        var expo: String? = null
        var iso: Int? = null
        var shutterMs: Long? = null
        var isoMin: Int? = null
        var isoMax: Int? = null
        var shutterMinMs: Long? = null
        var shutterMaxMs: Long? = null
        var ev: Float? = null

        while (i < words.size) {
            val key = words[i].lowercase()
            val post = POSTS[key]
            if (post != null) {
                if (i != words.size - 1) return Parsed.Refused("post-action '$key' must be the last word")
                params = params.copy(postAction = post)
                i++
                continue
            }
            if (!seen.add(key)) return Parsed.Refused("duplicate capture parameter: $key")
            val value = words.getOrNull(i + 1)?.lowercase()
                ?: return Parsed.Refused("missing value for $key")
            i += 2
            when (key) {
                "camera" -> params = params.copy(
                    camera = enumValue<CameraId>(value) ?: return Parsed.Refused(
                        "unknown camera '$value': default, back, front, main or wide"
                    )
                )
                "size" -> params = params.copy(
                    size = sizeOf(value) ?: return Parsed.Refused(
                        "unknown size '$value': default, S, M, L, XL, F, X or <W>x<H>"
                    )
                )
                "expo" -> expo = value.takeIf { it == "auto" || it == "manual" }
                    ?: return Parsed.Refused("unknown expo '$value': auto or manual")
                "iso" -> iso = positiveInt(value) ?: return Parsed.Refused("invalid iso '$value'")
                "isomin" -> isoMin = positiveInt(value) ?: return Parsed.Refused("invalid isomin '$value'")
                "isomax" -> isoMax = positiveInt(value) ?: return Parsed.Refused("invalid isomax '$value'")
                "shutter" -> shutterMs = durationMs(value) ?: return Parsed.Refused("invalid shutter duration '$value'")
                "shuttermin" -> shutterMinMs = durationMs(value)
                    ?: return Parsed.Refused("invalid shuttermin duration '$value'")
                "shuttermax" -> shutterMaxMs = durationMs(value)
                    ?: return Parsed.Refused("invalid shuttermax duration '$value'")
                "ev" -> ev = value.toFloatOrNull()?.takeIf { it.isFinite() && it in -10f..10f }
                    ?: return Parsed.Refused("invalid ev '$value': -10 to 10")
                "wb" -> params = params.copy(
                    wb = enumValue<WhiteBalance>(value) ?: return Parsed.Refused(
                        "unknown wb '$value': auto, incandescent, fluorescent, daylight, cloudy or shade"
                    )
                )
                "nr" -> params = params.copy(
                    noiseReduction = enumValue<NoiseReductionOption>(value)
                        ?: return Parsed.Refused("unknown nr '$value': off, fast or high")
                )
                "edge" -> params = params.copy(
                    edge = enumValue<EdgeOption>(value) ?: return Parsed.Refused("unknown edge '$value': off, fast or high")
                )
                "focus" -> params = params.copy(
                    focus = enumValue<FocusOption>(value)
                        ?: return Parsed.Refused("unknown focus '$value': auto, infinity or macro")
                )
                else -> return Parsed.Refused("unknown capture parameter: $key")
            }
        }

        val manual = expo == "manual" || (expo == null && (iso != null || shutterMs != null))
        val exposure = if (manual) {
            if (iso == null || shutterMs == null) return Parsed.Refused("manual exposure requires iso and shutter")
            val autoOnly = listOfNotNull(
                "isomin".takeIf { isoMin != null }, "isomax".takeIf { isoMax != null },
                "shuttermin".takeIf { shutterMinMs != null }, "shuttermax".takeIf { shutterMaxMs != null },
                "ev".takeIf { ev != null },
            )
            if (autoOnly.isNotEmpty()) {
                return Parsed.Refused("${autoOnly.joinToString(", ")} do not apply to a manual exposure")
            }
            ExposureConfig.Manual(iso, shutterMs)
        } else {
            if (iso != null || shutterMs != null) return Parsed.Refused("iso and shutter need expo manual")
            if (isoMin != null && isoMax != null && isoMin > isoMax) return Parsed.Refused("isomin above isomax")
            if (shutterMinMs != null && shutterMaxMs != null && shutterMinMs > shutterMaxMs) {
                return Parsed.Refused("shuttermin above shuttermax")
            }
            ExposureConfig.Auto(isoMin, isoMax, shutterMinMs, shutterMaxMs, ev)
        }
        return Parsed.Ok(params.copy(exposure = exposure))
    }

    private inline fun <reified E : Enum<E>> enumValue(value: String): E? =
        enumValues<E>().firstOrNull { it.name.equals(value, ignoreCase = true) }

    private fun positiveInt(value: String): Int? = value.toIntOrNull()?.takeIf { it > 0 }

    /** A positive duration with a unit (500ms, 2s, 1m); 0 and bare numbers are refused. */
    private fun durationMs(value: String): Long? =
        if (!value.matches(Regex("[1-9][0-9]*(ms|s|m)"))) null
        else BurstSpec.parseDuration(value)?.takeIf { it > 0 }

    private fun sizeOf(value: String): SizeOption? {
        if (value == "default") return SizeOption.Default
        Regex("(\\d+)x(\\d+)").matchEntire(value)?.let {
            val (w, h) = it.destructured
            val width = w.toIntOrNull() ?: return null
            val height = h.toIntOrNull() ?: return null
            return if (width > 0 && height > 0) SizeOption.Exact(width, height) else null
        }
        return value.uppercase().takeIf { it in SIZE_PRESETS }?.let { SizeOption.Preset(it) }
    }
}
