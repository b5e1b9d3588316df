/*
 * Parses a JSON description of pixel evidence into a SmartProof, checking size, rotation and pixel
 * indices, and yields null instead of throwing when anything is missing or out of range.
 */
package com.tallevo.android.smart

import org.json.JSONObject

/** Pixel evidence; [parse] returns null for missing or invalid input. */
data class SmartProof(
    val width: Int,
    val height: Int,
    val rotation: Int,
    val pixels: List<Int>,
) {
    companion object {
        /**
         * Every failed require, missing key or wrong type throws inside runCatching, so getOrNull
         * turns it into null.
         */
        fun parse(json: JSONObject?): SmartProof? = runCatching {
            requireNotNull(json)
            val width = json.getInt("width")
            val height = json.getInt("height")
            val rotation = json.getInt("rotation")
            require(width in 1..640 && height in 1..640)
            require(rotation in setOf(0, 90, 180, 270))
            val array = json.getJSONArray("positivePixels")
            // Duplicate indices are dropped after all are checked, keeping first-seen order.
            val pixels = buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val pixel = array.getInt(index)
                    // Indices are flat positions in the width-by-height grid: with width 4 and
                    // height 3, only 0 through 11 pass.
                    require(pixel in 0 until width * height)
                    add(pixel)
                }
            }.distinct()
            SmartProof(width, height, rotation, pixels)
        }.getOrNull()
    }
}
