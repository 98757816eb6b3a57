package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubInvite
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Create a new club invite and store it in [invite]. */
private suspend fun refreshClubInvite(api: SyncClient, clubId: UUID, invite: MutableState<ClubInvite?>) {
    // If createClubInvite throws, invite keeps its previous value and the exception propagates.
    invite.value = api.createClubInvite(clubId)
}
