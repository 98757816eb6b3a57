package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState

// Bump the `refreshes` counter by one.
private suspend fun bumpRefreshes(refreshes: MutableState<Int>) {
    // Always a different value, so every reader of refreshes sees a change.
    refreshes.value = refreshes.value + 1
}
