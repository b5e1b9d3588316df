/*
 * Accepts every key except the exact, case-sensitive string "version".
 */
package com.tallevo.android.stats

internal val ConfigNotVersionPredicate: (key: String) -> Boolean = { it != "version" }
