package com.tallevo.android.smart

/**
 * Decodes the outputs the ANPR models produce: a YOLO box list for the plate detector, and the
 * per-slot character grid for the OCR.
 */
object PlateText {

	/** A character per column, in the order of the OCR output. `_` is the pad and is skipped. */
	const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_"
	const val PAD = '_'

	/** Number of character slots in the OCR output. */
	const val SLOTS = 9

	private val SIV = Regex("^[A-HJ-NP-TV-Z]{2}[0-9]{3}[A-HJ-NP-TV-Z]{2}$")
	private val FNI = Regex("^([0-9]{1,4})([A-Z]{1,3})([0-9]{2}|2A|2B|97[1-6])$")

	/**
	 * What the OCR read. `raw` is the unformatted character string; [text] adds the separators
	 * of the recognised French formats.
	 */
	data class Reading(val raw: String, val confidence: Float, val lowest: Float) {
		// For example, "AB123CD" becomes "AB-123-CD" and "123AB75" becomes "123 AB 75".
		val text: String get() = when (format) {
			"fr-siv" -> "${raw.substring(0, 2)}-${raw.substring(2, 5)}-${raw.substring(5)}"
			"fr-fni" -> FNI.matchEntire(raw)!!.groupValues.drop(1).joinToString(" ")
			else -> raw
		}

		val format: String get() = when {
			SIV.matches(raw) -> "fr-siv"
			FNI.matches(raw) -> "fr-fni"
			else -> "other"
		}
	}

	/**
	 * Every slot votes; the pad does not. Confidence is the average of the kept slots, and
	 * `lowest` is the worst of them.
	 */
	fun decode(output: FloatArray): Reading {
		require(output.size == SLOTS * ALPHABET.length) {
			"OCR output ${output.size} is not $SLOTS × ${ALPHABET.length}"
		}
		val chars = StringBuilder()
		var score = 0f
		var lowest = 1f
		for (slot in 0 until SLOTS) {
			// Slot-major layout: slot s spans indices s × 37 to s × 37 + 36, so slot 2 is 74..110.
			val row = output.sliceArray(slot * ALPHABET.length until (slot + 1) * ALPHABET.length)
			var best = 0
			// The strict comparison keeps the first column on ties, so a flat row reads as '0'.
			for (i in 1 until row.size) if (row[i] > row[best]) best = i
			val c = ALPHABET[best]
			// Pads are dropped wherever they fall, so the characters on either side close up.
			if (c == PAD) continue
			chars.append(c)
			score += row[best]
			lowest = minOf(lowest, row[best])
		}
		// An all-pad output returns zero confidence rather than dividing by zero.
		if (chars.isEmpty()) return Reading("", 0f, 0f)
		return Reading(chars.toString(), score / chars.length, lowest)
	}

	data class Found(val score: Float, val left: Float, val top: Float, val right: Float, val bottom: Float)

	/**
	 * `output` is `5 × anchors` of the detector's single-class head: cx, cy, w, h, then plate
	 * confidence.
	 */
	fun plates(output: FloatArray, anchors: Int, minScore: Float, nmsIou: Double = 0.5): List<Found> {
		/**
		 * Planar layout: attribute k of anchor a is at k × anchors + a.
		 */
		require(output.size == 5 * anchors) { "Plate detector output ${output.size} is not 5 × $anchors" }
		val candidates = (0 until anchors)
			.filter { output[4 * anchors + it] >= minScore }
			.sortedByDescending { output[4 * anchors + it] }

		val kept = mutableListOf<Found>()
		for (a in candidates) {
			val f = Found(
				output[4 * anchors + a],
				output[a] - output[2 * anchors + a] / 2,
				output[anchors + a] - output[3 * anchors + a] / 2,
				output[a] + output[2 * anchors + a] / 2,
				output[anchors + a] + output[3 * anchors + a] / 2,
			)
			// Candidates arrive best first, so a box is dropped only when it overlaps a kept,
			// higher-scoring box by more than nmsIou.
			if (kept.none { YoloOutput.iou(it.box, f.box) > nmsIou }) kept += f
		}
		return kept
	}

	private val Found.box get() = Box(left.toDouble(), top.toDouble(), right.toDouble(), bottom.toDouble())

	/** The plate and the vehicle round it. */
	data class Plate(val reading: Reading, val box: Box, val detectorScore: Float, val vehicleClass: Int)
}
