package com.tallevo.android.stats

import org.json.JSONObject

/**
 * Same positive field as supplied, but stored under consumedMah.
 */
internal val DailyConsumedWriter: (JSONObject, JSONObject) -> Unit = { dailyCurrent, node ->
    dailyCurrent.put("consumedMah", node.optDouble("positiveMah", 0.0).toLong())
}
