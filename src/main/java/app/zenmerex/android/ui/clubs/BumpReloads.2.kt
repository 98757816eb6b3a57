package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

/**
 * Adds one each call. Past Int.MAX_VALUE it wraps to Int.MIN_VALUE.
 */
private suspend fun bumpReloads(reloads: MutableState<Int>) { reloads.value = reloads.value + 1 }
