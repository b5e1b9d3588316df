package com.tallevo.android.util

import org.json.JSONObject

/** Metadata written alongside a photo. */
data class ExifMetadata(
    val captureTimestamp: Long,
    val deviceId: String,
    val cameraType: String,
    /** Camera id of the camera that took the shot; null if unknown. */
    val cameraId: String?,
    val appVersion: String,
    /** The command that triggered the shot; null if unknown. */
    val commandSource: String?,
    /** Optional JSON detail string belonging to the triggering command. */
    val commandDetails: String? = null,
    /** 1-based orientation the photo was taken in (1 by default). */
    val orientation: Int = 1,
    /** Why this shot was taken; null if unknown. */
    val trigger: String? = null,
    /** The camera state the photo was shot with; null if unknown. */
    val exposure: Exposure? = null
) {
    /** The camera state of a shot. Every field is optional. */
    data class Exposure(
        val exposureNs: Long?,
        val iso: Int?,
        val aperture: Double?,
        /** The focal length in mm the shot was framed with. */
        val focalLengthMm: Double? = null,
        /** The focus distance in diopters (0 = infinity); null when unknown. */
        val focusDiopters: Double? = null,
        /** How the shot was taken: "auto" / "manual" / "bracket". */
        val mode: String? = null
    ) {
        /**
         * Every key is always written; a null field becomes JSON null, which fromJson reads back
         * as absent.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("exposureNs", exposureNs ?: JSONObject.NULL)
            .put("iso", iso ?: JSONObject.NULL)
            .put("aperture", aperture ?: JSONObject.NULL)
            .put("focalLengthMm", focalLengthMm ?: JSONObject.NULL)
            .put("focusDiopters", focusDiopters ?: JSONObject.NULL)
            .put("mode", mode ?: JSONObject.NULL)

        companion object {
            /** Parses an exposure blob back. Absent or invalid entries read
             *  back as null; returns null when no entry is valid. */
            fun fromJson(json: JSONObject?): Exposure? {
                // A missing blob has no exposure.
                if (json == null) return null
                // Zero or negative exposure, iso, aperture and focal length read as null, but a
                // focus of 0 diopters is kept because it means infinity. A mode other than the
                // three known values, including an absent one, reads as null.
                return Exposure(
                    exposureNs = json.optLong("exposureNs", 0L).takeIf { it > 0 },
                    iso = json.optInt("iso", 0).takeIf { it > 0 },
                    aperture = json.optDouble("aperture")
                        .takeUnless { it.isNaN() || it <= 0.0 },
                    focalLengthMm = json.optDouble("focalLengthMm")
                        .takeUnless { it.isNaN() || it <= 0.0 },
                    focusDiopters = json.optDouble("focusDiopters")
                        .takeUnless { it.isNaN() || it < 0.0 },
                    mode = json.optString("mode").takeIf { it in setOf("auto", "manual", "bracket") }
                ).takeIf {
                    // If every field is null, the result is null rather than an empty Exposure, so
                    // an all-null Exposure does not survive toJson/fromJson.
                    it.exposureNs != null || it.iso != null || it.aperture != null ||
                        it.focalLengthMm != null || it.focusDiopters != null ||
                        it.mode != null
                }
            }
        }
    }
}
