package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Load the club's invites; keep the previous list if the request fails. */
private suspend fun LazyListScope.reloadClubInvites(api: SyncClient, clubId: UUID, invites: MutableState<List<ClubInviteRow>>) {
    // Any exception from the fetch is swallowed here, so on failure the list already held is
    // simply reassigned.
    invites.value = runCatching { api.fetchClubInvites(clubId) }.getOrElse { invites.value }
}
