/*
 * Orders job history entries ascending by their activeFrom string, compared lexically rather than
 * as dates.
 */
package com.tallevo.android.stats

import org.json.JSONObject
import java.util.Comparator

internal val JobsHistoryActiveFromComparator: Comparator<JSONObject> =
    compareBy { it.optString("activeFrom") }
