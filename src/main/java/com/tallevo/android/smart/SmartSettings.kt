package com.tallevo.android.smart

import java.util.Properties

/**
 * Smart capture settings, read from a properties file.
 */
data class SmartSettings(
    val enabled: Boolean,
    val classes: Set<String>,
    val unmatched: String,
    val blurFaces: Boolean = false,
    val blurPlates: Boolean = false,
    val readPlates: Boolean = false,
    val resolution: String = "auto",
    val accelerator: String = "auto",
    val depth: Boolean = true,
    val motion: String = "off",
    val tracking: TrackTuning = TrackTuning(),
    val nightFilter: Boolean = true,
) {

    /** Whether detection follows movement. */
    val followsMovement: Boolean get() = enabled && motion in TRACKING

    /** Whether movement is required. */
    val requiresMovement: Boolean get() = enabled && motion == "require"

    /** Whether detection filters by selected classes. */
    val filters: Boolean get() = enabled && classes.isNotEmpty()

    /**
     * The classes the model keeps: all known classes when none are selected.
     */
    val cocoClasses: Set<Int>
        get() = if (classes.isEmpty()) CLASS_KEYS.values.toSet() else classes.mapNotNull(CLASS_KEYS::get).toSet()

    /**
     * The classes movement scaling acts on: [DEFAULT_SCALE] when nothing
     * is selected, otherwise the selected classes.
     */
    val scaleClasses: Set<Int>
        get() = if (classes.isEmpty())
            /**
             * When nothing is selected, movement scaling covers only the road-user classes, while
             * cocoClasses then keeps all twelve, animals included.
             */
            DEFAULT_SCALE.mapNotNull(CLASS_KEYS::get).toSet()
        else
            cocoClasses

    /** Whether the model runs at all. */
    val analyses: Boolean get() = enabled || blurs || readPlates

    /** Whether a supporting feature needs the whole frame scanned. */
    val scansWhole: Boolean get() = blurs || readPlates

    /** Whether any blurring is enabled. */
    val blurs: Boolean get() = blurFaces || blurPlates

    companion object {
        /** Class names mapped to the models' numeric class ids. */
        val CLASS_KEYS = linkedMapOf(
            "person" to 0,
            "bicycle" to 1,
            "car" to 2,
            "motorcycle" to 3,
            "bus" to 5,
            "truck" to 7,
            "bird" to 14,
            "cat" to 15,
            "dog" to 16,
            "horse" to 17,
            "sheep" to 18,
            "cow" to 19,
        )

        /** The reverse of [CLASS_KEYS]. */
        val KEY_BY_COCO = CLASS_KEYS.entries.associate { (key, id) -> id to key }

        /** The classes scaled when nothing is selected. */
        private val DEFAULT_SCALE = listOf("person", "bicycle", "car", "motorcycle", "bus", "truck")

        /** The default class list value. */
        const val DEFAULT_CLASSES = "none"
        /**
         * "none" is not a key of CLASS_KEYS, so parse turns it into an empty set, and an empty set
         * means no filtering: every known class is kept.
         */
        const val NONE = "none"

        /**
         * The ISO 100-equivalent exposure value below which a frame is
         * considered dark.
         */
        const val LOW_LIGHT_EV100 = 3.0

        /**
         * The arguments are positional and follow parse's parameter order, not the order of the
         * property names. Absent properties arrive as null and take parse's defaults.
         */
        fun read(p: Properties) = parse(
            p.getProperty("smart_detection"),
            p.getProperty("smart_classes"),
            p.getProperty("smart_unmatched"),
            p.getProperty("smart_blur_faces"),
            p.getProperty("smart_resolution"),
            p.getProperty("smart_accelerator"),
            p.getProperty("smart_depth"),
            p.getProperty("smart_blur_plates"),
            p.getProperty("smart_read_plates"),
            p.getProperty("smart_motion"),
            p.getProperty("smart_track_tuning"),
            p.getProperty("smart_night_filter"),
        )

        /** The accepted detection resolutions. */
        val RESOLUTIONS = setOf("auto", "640", "960", "1280")

        /** The movement settings a property file may carry. */
        val TRACKING = setOf("annotate", "require")

        /** The accepted compute backends. */
        val ACCELERATORS = setOf("auto", "cpu")

        /**
         * Reads the settings from their property values; missing or
         * unknown values fall back to the defaults.
         */
        fun parse(
            detection: String?,
            classes: String?,
            unmatched: String?,
            blurFaces: String? = null,
            resolution: String? = null,
            accelerator: String? = null,
            depth: String? = null,
            blurPlates: String? = null,
            readPlates: String? = null,
            motion: String? = null,
            tuning: String? = null,
            nightFilter: String? = null,
        ): SmartSettings {
            // This is read before blurPlates because plate reading overrides plate blurring.
            val names = readPlates == "enabled"
            // Unknown names and blanks are dropped silently, and duplicates collapse. For example,
            // "Car, dog, tree" gives {car, dog}. If every name is unknown, the set is empty, which
            // disables filtering.
            val wanted = (classes ?: NONE).split(',')
                .map { it.trim().lowercase() }
                .filter { it in CLASS_KEYS }
                .toSet()
            // Most flags need exactly "enabled", but depth and nightFilter stay on unless they are
            // exactly "disabled". Any unmatched value other than "delete" becomes "keep".
            return SmartSettings(
                enabled = detection == "enabled",
                classes = wanted,
                unmatched = if (unmatched == "delete") "delete" else "keep",
                blurFaces = blurFaces == "enabled",
                // Plates being read are never blurred.
                blurPlates = (blurPlates == "enabled") && !names,
                readPlates = names,
                resolution = resolution?.takeIf { it in RESOLUTIONS } ?: "auto",
                accelerator = accelerator?.takeIf { it in ACCELERATORS } ?: "auto",
                depth = depth != "disabled",
                motion = motion?.takeIf { it in TRACKING } ?: "off",
                tracking = TrackTuning.parse(tuning),
                nightFilter = nightFilter != "disabled",
            )
        }

        /**
         * Why [key] cannot take [value] next to the settings [current]
         * provides, or null if it can.
         */
        fun conflict(key: String, value: String, current: (String) -> String?): String? =
            if (key == "smart_blur_plates" && value == "enabled" && current("smart_read_plates") == "enabled")
                "plates are being read (smart_read_plates=enabled): they cannot be blurred at the same time"
            else
                null

        /**
         * Other settings [key]=[value] forces to consistent values.
         */
        fun companions(key: String, value: String): Map<String, String> =
            if (key == "smart_read_plates" && value == "enabled")
                /**
                 * This applies the same rule as parse. Enabling plate reading switches blurring
                 * off instead of being refused, while conflict refuses blurring once reading is
                 * on.
                 */
                mapOf("smart_blur_plates" to "disabled")
            else
                emptyMap()

        /**
         * A class list's problem, or null if valid.
         */
        fun validateClasses(value: String): String? {
            // The trimmed, lowercased form is used only for the "none" check, so " NONE " is
            // accepted.
            val v = value.trim().lowercase()
            if (v == NONE) return null
            val wanted = value.split(',').map { it.trim().lowercase() }
            // An empty value or a trailing comma such as "car," leaves an empty item and is
            // rejected.
            if (wanted.isEmpty() || wanted.any { it.isEmpty() }) {
                return "Expected a comma-separated list of classes"
            }
            // This is stricter than parse, which drops unknown names instead of reporting them.
            val unknown = wanted.filter { it !in CLASS_KEYS }
            if (unknown.isNotEmpty()) {
                return "Unknown classes: ${unknown.joinToString()} (allowed: ${CLASS_KEYS.keys.joinToString()})"
            }
            return null
        }
    }
}
