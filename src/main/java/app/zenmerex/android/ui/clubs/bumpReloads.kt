package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

/** Bump the reload counter, then notify [onChanged]. */
private suspend fun bumpReloads(reloads: MutableState<Int>, onChanged: suspend () -> Unit) {
    // Incremented before onChanged, so the callback already sees the new count.
    reloads.value += 1
    onChanged()
}
