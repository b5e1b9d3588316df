package com.tallevo.android.data

import org.json.JSONArray
import org.json.JSONObject

data class PicsInfoResponse(
    val keep: List<PictureInfo>,
    val pending: List<PictureInfo>
) {
    fun toJson(): String {
        val json = JSONObject()
        json.put("keep", JSONArray().apply {
            // Both arrays are always written, even when empty, so readers can rely on the "keep"
            // and "pending" keys being present.
            keep.forEach { put(it.toJsonObject()) }
        })
        json.put("pending", JSONArray().apply {
            pending.forEach { put(it.toJsonObject()) }
        })
        // Output is pretty-printed with a two-space indent.
        return json.toString(2)
    }
}
