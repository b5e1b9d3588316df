/*
 * Sorts events by descending severity, breaking ties by higher count, with a missing count treated
 * as 0.
 */
package com.tallevo.android.stats

import org.json.JSONObject
import java.util.Comparator

internal val BuildEventsCountComparator: Comparator<JSONObject> =
    BuildEventsSeverityComparator.thenByDescending { it.optLong("count", 0L) }
