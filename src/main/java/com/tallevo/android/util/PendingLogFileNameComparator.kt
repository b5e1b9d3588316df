/*
 * Orders files by their name strings, using case-sensitive lexicographic String comparison.
 */
package com.tallevo.android.util

import java.io.File

internal class PendingLogFileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
