package com.tallevo.android.ui

import com.tallevo.android.stats.Bx5UiSnapshot

/** Orders tile states by their enum ordinal. */
val tileStateOrder = compareBy<Bx5UiSnapshot.TileState> { it.ordinal }
