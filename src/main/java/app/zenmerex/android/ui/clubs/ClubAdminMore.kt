package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import app.zenmerex.android.sync.ClubHistoryEntry
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Fetches the next history page; on success appends its entries and advances the page. */
private suspend fun loadClubHistoryPage(
    api: SyncClient,
    clubId: UUID,
    pageState: MutableState<Int>,
    entriesState: MutableState<List<ClubHistoryEntry>>,
    olderState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
) {
    // Delegated locals write through to the caller's states, so assignments below update them.
    var page by pageState
    var entries by entriesState
    var older by olderState
    var loading by loadingState

    val nextPage = page + 1
    // A failure yields null; page and entries stay unchanged, so the next call retries the same
    // page.
    val result = runCatching { api.fetchClubHistory(clubId, nextPage) }.getOrNull()
    if (result != null) {
        entries = entries + result.entries
        older = result.older
        page++
    }
    // Cleared whether the fetch succeeded or failed.
    loading = false
}
