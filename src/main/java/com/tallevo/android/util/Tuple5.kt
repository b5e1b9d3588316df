package com.tallevo.android.util

/** Five values carried together and taken apart with a destructuring declaration. */
data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)
