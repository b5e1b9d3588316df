package com.tallevo.android.stats

import org.json.JSONObject

/**
 * Positive mAh truncated to whole mAh; a missing value writes 0.
 */
internal val DailySuppliedWriter: (JSONObject, JSONObject) -> Unit = { dailyCurrent, node ->
    dailyCurrent.put("suppliedMah", node.optDouble("positiveMah", 0.0).toLong())
}
