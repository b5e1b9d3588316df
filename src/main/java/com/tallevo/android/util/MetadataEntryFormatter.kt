/*
 * Formats one map entry as key=value, usable as a joinToString transform.
 */
package com.tallevo.android.util

internal object MetadataEntryFormatter : (Map.Entry<String, Any>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Any>): CharSequence =
        "${entry.key}=${entry.value}"
}
