/*
 * Puts events with a higher severity rank first, ranking each event's level string through
 * Bx5StatsBuilder.
 */
package com.tallevo.android.stats

import org.json.JSONObject
import java.util.Comparator

internal val BuildEventsSeverityComparator: Comparator<JSONObject> =
    compareByDescending { Bx5StatsBuilder.severityRank(it.optString("level")) }
