package com.tallevo.android.smart

import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The smart detector's memory of which vehicles belong where. Each vehicle is
 * one entry: a stable id, the box it sits in, and a small intensity
 * "fingerprint" of what it looks like there. Each polling round is matched against
 * the entries:
 *
 *  - found again, same place, same look -> KNOWN: still sitting, do nothing;
 *  - found somewhere with no matching entry -> NEW: emit one event;
 *  - present before, now gone -> LEFT: one event.
 *
 * Two rules shape the bookkeeping:
 *
 *  - a found box that overlaps an entry but with a different look - two vehicles
 *    traded places - replaces the old entry and is reported as new; the old
 *    entry is dropped without a left event;
 *  - an entry is only reported as left where the diff found a change near it, no
 *    current sighting overlaps it, and the live frame there no longer looks like
 *    it. Entries not seen for a week are forgotten.
 */
class VehicleRegistry(
    val geometry: String,
    entries: List<Entry> = emptyList(),
) {
    private val list: MutableList<Entry> = entries.toMutableList()

    val entries: List<Entry> get() = list.toList()

    /** One live vehicle. [lastSeen] only moves when the vehicle is matched. */
    data class Entry(
        val id: String,
        val cocoClass: Int,
        val box: Box,
        val look: FloatArray,
        val firstSeen: Long,
        val lastSeen: Long,
    ) {
        // cocoClass and firstSeen are left out of equality.
        override fun equals(other: Any?) = other is Entry && id == other.id && box == other.box &&
            lastSeen == other.lastSeen && look.contentEquals(other.look)

        // Only id is hashed. Equal entries always share an id, so this stays consistent with
        // equals, which compares look by content instead of by array identity.
        override fun hashCode() = id.hashCode()
    }

    /** One vehicle found this round. */
    data class Sighting(val cocoClass: Int, val box: Box, val look: FloatArray)

    /**
     * [known] pairs every recognised sighting with the entry it matched, so the
     * caller can read where a vehicle already known now stands.
     */
    data class Update(
        val known: List<Pair<Sighting, Entry>>,
        val new: List<Sighting>,
        val left: List<Entry>,
    ) {
        /** Only new or left vehicles are worth an event. */
        val newEvent: Boolean get() = new.isNotEmpty() || left.isNotEmpty()
    }

    /**
     * Matches one polling round.
     *
     * [changed] is what the watchdog found in the diff; an entry's box is grown by
     * half a cell ([cellW], [cellH]) before it is tested against it. [now] is the
     * time used for lastSeen and for forgetting. [lookAt] computes a fingerprint
     * from the current live frame by the entry's box - that is the bitmap work, so
     * it stays a callback.
     */
    fun observe(
        sightings: List<Sighting>,
        changed: List<Box>,
        cellW: Double,
        cellH: Double,
        now: Long,
        idFactory: () -> String,
        lookAt: (Box) -> FloatArray?,
    ): Update {
        val known = mutableListOf<Pair<Sighting, Entry>>()
        val new = mutableListOf<Sighting>()

        for (sighting in sightings) {
            // The list already holds entries added for earlier sightings this round, so a second
            // sighting overlapping one of those with the same look is matched as known rather than
            // added again.
            val match = list.filter {
                YoloOutput.iou(it.box, sighting.box) >= SAME_PLACE &&
                    ncc(it.look, sighting.look) >= SAME_LOOK
            }.maxByOrNull { YoloOutput.iou(it.box, sighting.box) }

            if (match != null) {
                // Known: same place, same look - update box, look and lastSeen, no event.
                val updated = match.copy(
                    box = sighting.box,
                    look = sighting.look,
                    lastSeen = now,
                )
                // Entry.equals compares id, box, lastSeen and look, so this finds the very entry
                // that filter picked from the list.
                list[list.indexOf(match)] = updated
                known += sighting to updated
            } else {
                // Any entry at this place has a different look: the seat changed
                // hands. Drop the old entry instead of keeping it next to the new one.
                list.removeAll { YoloOutput.iou(it.box, sighting.box) >= SAME_PLACE }
                val entry = Entry(idFactory(), sighting.cocoClass, sighting.box,
                    sighting.look, firstSeen = now, lastSeen = now)
                list += entry
                new += sighting
            }
        }

        val left = mutableListOf<Entry>()
        // Iterate over a copy because left entries are removed from list inside the loop.
        for (entry in list.toList()) {
            // Entries matched this round are skipped, and so are entries created this round, since
            // a new sighting overlaps its own entry's box with IoU 1.
            if (known.any { it.second.id == entry.id } ||
                new.any { YoloOutput.iou(it.box, entry.box) >= SAME_PLACE }
            ) continue
            // Absence is only an event where the diff found a change ...
            val region = entry.box.grown(cellW / 2, cellH / 2)
            if (changed.none { region.touches(it) }) continue
            // ... and not where a current sighting overlaps the entry's box:
            // passing traffic changes those pixels without the entry having left.
            val behindTraffic = sightings.any { YoloOutput.iou(it.box, entry.box) >= GONE_OVERLAP }
            if (behindTraffic) continue
            // And only if the live frame there no longer looks like the entry.
            val look = lookAt(entry.box)
            // A null fingerprint means the place cannot be checked, so the entry is kept rather
            // than reported as left.
            if (look == null || ncc(entry.look, look) >= SAME_LOOK) continue

            list.remove(entry)
            left += entry
        }

        // Unseen for a week -> forget.
        list.removeAll { now - it.lastSeen > FORGET_AFTER_MS }

        return Update(known, new, left)
    }

    // ---------- Serialisation ----------

    fun toJson(): JSONObject {
        val arr = JSONArray()
        for (entry in list) {
            arr.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("class", entry.cocoClass)
                    .put("firstSeen", entry.firstSeen)
                    .put("lastSeen", entry.lastSeen)
                    .put("box", JSONArray(listOf(entry.box.left, entry.box.top, entry.box.right, entry.box.bottom)))
                    .put("look", JSONArray(entry.look.map { Math.round(it * 10) / 10.0 })),
            )
        }
        return JSONObject()
            .put("version", 1)
            .put("geometry", geometry)
            .put("vehicles", arr)
    }

    companion object {
        /** Restores a registry; a missing, damaged or other-geometry file gives an empty one. */
        fun fromJson(json: JSONObject?, geometry: String): VehicleRegistry {
            // Any missing key, wrong type or failed require becomes an exception here and yields
            // an empty registry.
            return runCatching {
                // Boxes only make sense in the geometry they were recorded in, so a file from
                // another geometry is discarded.
                require(json != null && json.getString("geometry") == geometry)
                val arr = json.getJSONArray("vehicles")
                val entries = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    val b = o.getJSONArray("box")
                    val l = o.getJSONArray("look")
                    Entry(
                        id = o.getString("id"),
                        cocoClass = o.getInt("class"),
                        box = Box(b.getDouble(0), b.getDouble(1), b.getDouble(2), b.getDouble(3)),
                        look = FloatArray(l.length()) { l.getDouble(it).toFloat() },
                        firstSeen = o.getLong("firstSeen"),
                        lastSeen = o.getLong("lastSeen"),
                    )
                }
                VehicleRegistry(geometry, entries)
            }.getOrElse { VehicleRegistry(geometry) }
        }

        const val SAME_PLACE = 0.5
        /** Minimum fingerprint correlation for two looks to count as the same vehicle. */
        const val SAME_LOOK = 0.8
        /**
         * 32 x 16 gives 512 values per fingerprint.
         */
        const val LOOK_WIDTH = 32
        const val LOOK_HEIGHT = 16

        /**
         * Overlap (IoU) with a current sighting at or above which a missing entry
         * is not reported as left.
         */
        const val GONE_OVERLAP = 0.3

        /** How long an unseen entry is kept before it is forgotten. */
        const val FORGET_AFTER_MS = 7L * 24 * 60 * 60 * 1000

        /**
         * Coarse intensity fingerprint of a place: [LOOK_WIDTH] x [LOOK_HEIGHT]
         * cell means of luma.
         */
        fun look(argb: IntArray, width: Int, height: Int): FloatArray {
            require(argb.size == width * height && width > 0 && height > 0)
            return FloatArray(LOOK_WIDTH * LOOK_HEIGHT) { i ->
                val cx = i % LOOK_WIDTH
                val cy = i / LOOK_WIDTH
                val x0 = cx * width / LOOK_WIDTH
                val y0 = cy * height / LOOK_HEIGHT
                // maxOf keeps every cell at least one pixel wide. With width 100, cell 0 spans x
                // 0..2 and cell 1 spans x 3..5. With width 10, neighbouring cells reuse the same
                // pixel.
                val x1 = maxOf(x0 + 1, (cx + 1) * width / LOOK_WIDTH)
                val y1 = maxOf(y0 + 1, (cy + 1) * height / LOOK_HEIGHT)
                var sum = 0f
                var n = 0
                for (y in y0 until minOf(y1, height))
                    for (x in x0 until minOf(x1, width)) {
                        val p = argb[y * width + x]
                        // These are luma weights 0.299, 0.587 and 0.114 in integer form. The
                        // largest product sum, 255 * 1000, fits easily in an Int.
                        sum += (((p shr 16) and 0xFF) * 299 +
                            ((p shr 8) and 0xFF) * 587 +
                            (p and 0xFF) * 114) / 1000f
                        n++
                    }
                if (n == 0) 0f else sum / n
            }
        }

        /**
         * Normalised cross-correlation of two fingerprints: 1 = the same look,
         * 0 = uncorrelated. Brightness shifts cancel out through mean subtraction,
         * contrast through the normalisation. Mismatched or empty inputs give 0.
         */
        fun ncc(a: FloatArray, b: FloatArray): Double {
            // Fingerprints of different lengths never reach SAME_LOOK.
            if (a.size != b.size || a.isEmpty()) return 0.0
            val ma = a.average()
            val mb = b.average()
            var num = 0.0
            var da = 0.0
            var db = 0.0
            for (i in a.indices) {
                val xa = a[i] - ma
                val xb = b[i] - mb
                num += xa * xb
                da += xa * xa
                db += xb * xb
            }
            val den = sqrt(da * db)
            // A flat fingerprint has zero variance and scores 0. It never matches, and a flat live
            // patch counts as no longer looking like the entry.
            return if (den > 0.0) num / den else 0.0
        }
    }
}
