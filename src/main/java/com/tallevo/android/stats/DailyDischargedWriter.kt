package com.tallevo.android.stats

import org.json.JSONObject

/**
 * Negative mAh becomes discharged, positive becomes charged; toLong truncates, so 12.9 gives 12.
 */
internal val DailyDischargedWriter: (JSONObject, JSONObject) -> Unit = { dailyCurrent, node ->
    dailyCurrent.put("dischargedMah", node.optDouble("negativeMah", 0.0).toLong())
    dailyCurrent.put("chargedMah", node.optDouble("positiveMah", 0.0).toLong())
}
