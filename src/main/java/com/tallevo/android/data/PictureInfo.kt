package com.tallevo.android.data

import org.json.JSONObject

/**
 * Metadata for one picture. The five exposure fields stay null unless verbose Exif was read.
 */
data class PictureInfo(
    val path: String,
    val size: Long,
    val date: String,
    val width: Int,
    val height: Int,
    val exposureMode: String? = null,
    val exposureTime: String? = null,
    val aperture: Double? = null,
    val iso: Int? = null,
    val exposureCompensation: Double? = null
) {
    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        json.put("path", path)
        json.put("size", size)
        json.put("date", date)
        json.put("width", width)
        json.put("height", height)
        
        // Null exposure fields are left out of the JSON entirely, so consumers should treat a
        // missing key as unknown.
        if (exposureMode != null) json.put("exposureMode", exposureMode)
        if (exposureTime != null) json.put("exposureTime", exposureTime)
        if (aperture != null) json.put("aperture", aperture)
        if (iso != null) json.put("iso", iso)
        if (exposureCompensation != null) json.put("exposureCompensation", exposureCompensation)
        
        return json
    }
}
