/*
 * Extends the count ordering so that remaining ties put the lexically greatest lastSeen string
 * first.
 */
package com.tallevo.android.stats

import org.json.JSONObject
import java.util.Comparator

internal val BuildEventsLastSeenComparator: Comparator<JSONObject> =
    BuildEventsCountComparator.thenByDescending { it.optString("lastSeen") }
