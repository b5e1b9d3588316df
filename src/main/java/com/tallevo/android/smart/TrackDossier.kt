package com.tallevo.android.smart

import com.tallevo.android.motion.Footprint
import com.tallevo.android.motion.TrackRecord
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Track dossier: a ZIP (event.json index, background and look grids,
 * pick and scene JPEGs) that can be carried inside a JPEG as a run of
 * vendor-private APP9 segments. Any viewer still shows the one photo;
 * [extract] walks the segments from SOI, verifies the sequence, and
 * reassembles the ZIP, which [read] unpacks in memory.
 */
object TrackDossier {

    /** Format id written into event.json. */
    const val FORMAT = "dvbtrack/1"

    const val RECORD_FLOOR = 0.15f

    /** Size budget for one dossier ZIP. */
    const val MAX_BYTES = 2_000_000

    private const val MARKER = 0xE9                          // APP9 (vendor-private)
    private val SIGNATURE = "DVBTRACK\u0000".toByteArray(Charsets.US_ASCII)
    private val CHUNK = 0xFFFB - SIGNATURE.size

    /**
     * Build one dossier ZIP. Tries progressively smaller variants until one
     * fits in MAX_BYTES; the last variant (no fine grids, no scenes, no pick
     * JPEGs) is returned whatever its size.
     */
    fun build(
        eventId: String,
        event: JSONObject,
        tuning: JSONObject,
        record: TrackRecord,
        watch: JSONObject,
        picks: List<Pick>,
        verdict: JSONObject,
    ): ByteArray {
        // tier 1: full data — fine ON, pick JPEGs ON, every scene.
        return build(eventId, event, tuning, record, watch, picks, verdict, wantFine = true, withPickImages = true, sceneStep = 1).takeIf { it.size <= MAX_BYTES }
        // tier 2: drop fine.
            ?: build(eventId, event, tuning, record, watch, picks, verdict, wantFine = false, withPickImages = true, sceneStep = 1).takeIf { it.size <= MAX_BYTES }
        // tier 3: halve scenes.
            ?: build(eventId, event, tuning, record, watch, picks, verdict, wantFine = false, withPickImages = true, sceneStep = 2).takeIf { it.size <= MAX_BYTES }
        // tier 4: drop scenes entirely.
            ?: build(eventId, event, tuning, record, watch, picks, verdict, wantFine = false, withPickImages = true, sceneStep = 0).takeIf { it.size <= MAX_BYTES }
        // tier 5: drop pick JPEGs too — coordinates-only fallback.
            ?: build(eventId, event, tuning, record, watch, picks, verdict, wantFine = false, withPickImages = false, sceneStep = 0)
    }

    /** One dossier variant, shaped by the three knobs the tiered fallback turns. */
    private fun build(
        eventId: String,
        event: JSONObject,
        tuning: JSONObject,
        record: TrackRecord,
        watch: JSONObject,
        picks: List<Pick>,
        verdict: JSONObject,
        wantFine: Boolean,
        withPickImages: Boolean,
        sceneStep: Int,
    ): ByteArray {
        val chosenScenes = if (sceneStep <= 0) emptyList()
            else record.sceneList.filterIndexed { i, _ -> i % sceneStep == 0 }

        // Build the ZIP and the index that describes it.
        val zos = ByteArrayOutputStream()
        val index = JSONObject()
            .put("format", FORMAT)
            .put("eventId", eventId)
            .put("event", event)
            .put("tuning", tuning)
            .put("grid", JSONObject().put("width", 40).put("height", 30)
                .put("rotation", record.rotation)
                .put("pixelThreshold", record.pixelThreshold)
                .put("fineGrid", record.fineGrid)
                // fine is included only if the caller asked for it, the background
                // has it, and every look has it.
                .put("fine", wantFine && record.background.hasFine && record.looks.all { it.fine != null }))
            .put("watch", watch)
            .put("looks", JSONArray(record.looks.map { SaveEntry ->
                JSONObject()
                    .put("t", SaveEntry.tMs)
                    .put("gain", SaveEntry.gain.r3())
                    .put("changed", SaveEntry.changed)
                    .put("footprint", SaveEntry.footprint?.let(::footprint) ?: JSONObject.NULL)
            }))
            .put("looksDropped", record.dropped)
            .put("scenes", JSONArray(chosenScenes.mapIndexed { i, s ->
                JSONObject().put("t", s.tMs).put("image", "scene_%02d.jpg".format(i + 1))
            }))
            .put("scenesDropped", record.sceneList.size - chosenScenes.size)
            .put("picks", JSONArray(picks.mapIndexed { i, p -> JSONObject()
                .put("t", p.tMs)
                .put("footprint", footprint(p.footprint))
                .put("window", JSONArray(p.window.map { it.r3() }))
                .put("input", p.inputSize).put("inferenceMs", p.inferenceMs)
                .put("detections", p.detections)
                .put("image", if (withPickImages && p.jpeg != null)
                    "pick_${i + 1}.jpg" else JSONObject.NULL)
            }))
            .put("verdict", verdict)
        ZipOutputStream(zos).use { z ->
            fun add(name: String, bytes: ByteArray) { z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() }
            add("event.json", index.toString().toByteArray())
            add("background.gray", record.background.bytes())
            add("looks.gray", concat(record.looks.map { it.grid }))
            // fine payload iff the index says so; the index decision already checked
            // that the background and every look have fine.
            if (index.getJSONObject("grid").getBoolean("fine")) {
                add("background.fine", record.background.fineBytes()!!)
                add("looks.fine", concat(record.looks.map { it.fine!! }))
            }
            if (withPickImages) picks.forEachIndexed { i, p -> p.jpeg?.let { add("pick_${i + 1}.jpg", it) } }
            chosenScenes.forEachIndexed { i, s -> add("scene_%02d.jpg".format(i + 1), s.jpeg) }
        }
        return zos.toByteArray()
    }

    /** Unzip a dossier blob back into named bytes — the read side. */
    fun read(zip: ByteArray): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(zip)).use { zis ->
            while (true) { val e = zis.nextEntry ?: break; out[e.name] = zis.readBytes() }
        }
        return out
    }

    /**
     * Splice `dossier` into a source JPEG as a sequence of APP(MARKER)
     * segments: the leading APPn segments are copied verbatim, our segments
     * are inserted right after them, then the rest of the original bytes
     * follow unchanged. Each segment carries the signature, its sequence
     * number and the total count so they reassemble in order.
     */
    fun embed(jpeg: ByteArray, dossier: ByteArray): ByteArray {
        require(jpeg.size >= 4 && jpeg[0].u() == 0xFF && jpeg[1].u() == 0xD8) { "Not a JPEG" }
        val total = (dossier.size + CHUNK - 1) / CHUNK
        require(total in 1..255) { "Record too large: ${dossier.size} bytes" }
        // End of the leading APPn (0xE0–0xEF) segment run; our segments go right after it.
        var p = 2
        while (p + 4 <= jpeg.size && jpeg[p].u() == 0xFF &&
            jpeg[p + 1].u().let { it in 0xE0..0xEF }) {
            p += 2 + ((jpeg[p + 2].u() shl 8) or jpeg[p + 3].u())
        }
        val out = ByteArrayOutputStream(jpeg.size + dossier.size + total * 16)
        out.write(jpeg, 0, p)
        for (i in 0 until total) {
            val from = i * CHUNK
            val len = minOf(CHUNK, dossier.size - from)
            val payload = SIGNATURE.size + 4 + len          // length field + sig + seq + total + data
            out.write(0xFF); out.write(MARKER)
            out.write((payload shr 8) and 0xFF); out.write(payload and 0xFF)
            out.write(SIGNATURE)
            out.write(i + 1); out.write(total)
            out.write(dossier, from, len)
        }
        out.write(jpeg, p, jpeg.size - p)
        return out.toByteArray()
    }

    /**
     * Pull the dossier back out of a spliced JPEG, or null if absent /
     * incomplete. Walks the segment list collecting our MARKER segments
     * by sequence (segments without our signature are ignored) and returns
     * their concatenation in order; a missing or out-of-range sequence
     * fails the whole read so a partial record never masquerades as a good one.
     */
    fun extract(jpeg: ByteArray): ByteArray? {
        if (jpeg.size < 4 || jpeg[0].u() != 0xFF || jpeg[1].u() != 0xD8) return null
        val parts = sortedMapOf<Int, ByteArray>()
        var expect = 0
        var p = 2
        while (p + 4 <= jpeg.size && jpeg[p].u() == 0xFF) {
            val m = jpeg[p + 1].u()
            if (m == 0xD9 || m == 0xDA) break               // EOI / SOS — markers end
            val len = (jpeg[p + 2].u() shl 8) or jpeg[p + 3].u()
            if (m == MARKER && len >= SIGNATURE.size + 4 && p + 2 + len <= jpeg.size) {
                val isOurs = SIGNATURE.indices.all { jpeg[p + 4 + it] == SIGNATURE[it] }
                if (isOurs) {
                    val seq = jpeg[p + 4 + SIGNATURE.size].u()
                    expect = jpeg[p + 4 + SIGNATURE.size + 1].u()
                    parts[seq] = jpeg.copyOfRange(p + 4 + SIGNATURE.size + 2, p + 2 + len)
                }
            }
            p += 2 + len
        }
        if (expect == 0) return null
        // Require exactly 1..expect — catches a dropped chunk and any
        // out-of-range sequence number.
        if (parts.keys.toList() != (1..expect).toList()) return null
        return concat(parts.values.toList())
    }

    private fun Byte.u() = toInt() and 0xFF

    /** One picked frame: its footprint, inference window, detections and optional JPEG. */
    class Pick(
        val tMs: Long,
        val footprint: Footprint,
        val window: DoubleArray,
        val inputSize: Int,
        val inferenceMs: Long,
        val detections: JSONArray,
        val jpeg: ByteArray?,
    )

    // ---- helpers ----

    private fun footprint(f: Footprint) = JSONObject()
        .put("cx", f.cx.r3()).put("cy", f.cy.r3())
        .put("box", JSONArray().put(f.left.r3()).put(f.top.r3()).put(f.right.r3()).put(f.bottom.r3()))
        .put("cells", f.cells)
        .put("grid", JSONArray().put(f.gridWidth).put(f.gridHeight))

    private fun Double.r3() = Math.round(this * 1000) / 1000.0

    private fun concat(parts: List<ByteArray>): ByteArray {
        val out = ByteArray(parts.sumOf { it.size })
        var at = 0
        for (b in parts) { b.copyInto(out, at); at += b.size }
        return out
    }
}
