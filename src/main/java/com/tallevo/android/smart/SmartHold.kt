package com.tallevo.android.smart

import org.json.JSONObject

/**
 * Decides when a photo held for its burst's movement judgement may leave, and
 * rewrites its queued block into the final one.  Works on JSONObject only.
 */
object SmartHold {

    /**
     * Same text as the literal that awaiting() compares with, so both must change together.
     */
    const val AWAITING = "awaitingMovement"

    /** How long a photo may wait for the rest of its burst before it leaves
     *  without a decision. */
    const val HOLD_MS = 15_000L

    private const val LOW_LIGHT = "lowLight"
    const val NIGHT_UNFILTERED_FLAG = "nightUnfiltered"
    const val UNJUDGED = "unjudged"

    /** Whether the judgement filters this photo: it must require movement, not
     *  be low light and not be flagged night-unfiltered. */
    fun filters(requiresMovement: Boolean, analysis: JSONObject): Boolean =
        requiresMovement
            && analysis.optString("reason") != "lowLight"
            && !analysis.optBoolean("nightUnfiltered")

    /** Whether a queued record is a photo waiting for the decision. */
    fun awaiting(recognition: JSONObject?): Boolean =
        recognition?.optString("reason") == "awaitingMovement"

    /** The stand-in block for a photo waiting for the decision: the photo is
     *  withheld with reason `awaitingMovement`, and its own `transmit` and
     *  `reason` are kept under `track.own`, marked by `verdict: "awaiting"`. */
    fun awaitingBlock(analysis: JSONObject, burstIndex: Int): JSONObject {
        // Taken before the puts below, because those overwrite transmit and reason on the same
        // object.
        val own = JSONObject()
            .put("transmit", analysis.optBoolean("transmit", true))
            .put("reason", analysis.optString("reason"))
        // The caller's analysis object itself is changed and returned, not a copy.
        return analysis
            .put("transmit", false)
            .put("reason", AWAITING)
            .put("track", JSONObject()
                .put("verdict", "awaiting")
                .put("burstIndex", burstIndex)
                .put("own", own))
    }

    // ── Per-event state ─────────────────────────────────────────────────────

    /**
     * Everything accumulated for one burst (or one timing-less capture).
     */
    class Event(val firstAtMs: Long?, var burstCount: Int) {
        val samples = mutableListOf<SmartPath.Sample>()
        var decided: Decided? = null
        var first: JSONObject? = null
        var filters = true
        var tuning: TrackTuning = TrackTuning()
        var aspect = 4.0 / 3.0
        var followsBurst = false
        var scene: SceneGeometry.Model? = null
        /** Announced only on the photo whose burst index is [firstIndex]. */
        var dossier: ByteArray? = null
        /** Burst index of the event's first photo. */
        var firstIndex = 1
        /** Time until which the photo waits; null when there is no deadline. */
        var watchDeadlineMs: Long? = null
    }

    data class Decided(val verdict: String, val block: JSONObject) {
        val moved: Boolean get() = verdict == "moved"
    }

    enum class Fate { WAIT, RELEASE, WITHHOLD, OWN }

    /**
     * What happens to a held photo now: released when the burst decided it
     * moved, withheld when it decided otherwise and filtering is on, kept
     * waiting until a deadline or while the burst is still filling, and
     * otherwise leaving under its own block.
     */
    fun fate(event: Event?, nowMs: Long, ageMs: Long, endingForRestart: Boolean = false): Fate {
        // The order matters: no event leaves under its own block, a decision beats a deadline, and
        // a deadline beats waiting for the burst to fill.
        val decided = event?.decided
        return when {
            event == null -> Fate.OWN
            decided != null -> if (decided.moved) Fate.RELEASE else if (event.filters) Fate.WITHHOLD else Fate.OWN
            // The wait ends at the deadline itself, when nowMs equals it.
            event.watchDeadlineMs != null -> if (nowMs < event.watchDeadlineMs!!) Fate.WAIT else Fate.OWN
            // When ending for a restart, nothing waits any longer.
            else -> if (event.followsBurst && !endingForRestart
                && ageMs < HOLD_MS && event.samples.size < event.burstCount) Fate.WAIT else Fate.OWN
        }
    }

    /**
     * Whether an undecided event without a deadline has enough samples to be
     * judged: at least two, and the burst is complete, has timed out, or is
     * ending for a restart.
     */
    fun ready(event: Event, ageMs: Long, endingForRestart: Boolean): Boolean =
        event.decided == null && event.watchDeadlineMs == null
            && event.samples.size >= 2
            && (endingForRestart || event.samples.size >= event.burstCount || ageMs >= HOLD_MS)

    /**
     * Rewrites a copy of a held queue record into its final block for the
     * given [fate], and announces a kept dossier on the burst's first photo.
     */
    fun settle(held: JSONObject, event: Event?, fate: Fate): JSONObject {
        // The string round trip deep-copies, so the held record stays unchanged.
        val out = JSONObject(held.toString())
        val track = out.optJSONObject("track")
        val own = track?.optJSONObject("own")
        val index = track?.optInt("burstIndex", 1) ?: 1
        val decided = event?.decided
        when (fate) {
            // A blank or missing own reason becomes unjudged, and a missing own transmit counts as
            // true.
            Fate.OWN -> out.put("transmit", own?.optBoolean("transmit", true) ?: true)
                .put("reason", own?.optString("reason")?.ifBlank { null } ?: "unjudged")
                .put("track", settleTrack(decided, index, event))
            // fate() returns WITHHOLD only when a decision exists, so the non-null assertion holds
            // for its results.
            Fate.WITHHOLD -> out.put("transmit", false)
                .put("reason", decided!!.verdict)
                .put("track", settleTrack(decided, index, event))
            // The own reason survives only when the photo itself chose to transmit; otherwise it
            // becomes moved.
            Fate.RELEASE -> out.put("transmit", true)
                .put("reason", own?.takeIf { it.optBoolean("transmit") }?.optString("reason")
                    ?.ifBlank { null } ?: "moved")
                .put("track", settleTrack(decided, index, event))
            // Callers must keep WAIT photos queued; settling one throws IllegalStateException.
            Fate.WAIT -> error("A waiting photo has no block to leave with")
        }
        // Every later photo of the burst leaves without the dossier announcement.
        val dossier = event?.let { e -> e.dossier?.takeIf { index == e.firstIndex } }
        if (dossier != null) {
            // Only the format and byte count are announced here, not the bytes.
            out.optJSONObject("track")?.put("record",
                JSONObject().put("format", "dvbtrack/1").put("bytes", dossier.size))
        }
        return out
    }

    /**
     * A decision only comes from an event, so event is non-null whenever decided is. The first
     * photo carries a copy of the full block. Later photos carry the verdict and point back to the
     * first index.
     */
    private fun settleTrack(decided: Decided?, index: Int, event: Event?): JSONObject =
        when (decided) {
            null -> JSONObject().put("verdict", "unjudged")
            else -> if (index == event!!.firstIndex) JSONObject(decided.block.toString())
            else JSONObject().put("verdict", decided.verdict)
                .put("inheritedFromBurstIndex", event.firstIndex)
        }
}
