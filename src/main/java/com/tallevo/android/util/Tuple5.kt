package com.tallevo.android.util

/** Five values returned together (the verbose EXIF fields of [ExifReader]). */
data class Tuple5<out A, out B, out C, out D, out E>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E,
)
