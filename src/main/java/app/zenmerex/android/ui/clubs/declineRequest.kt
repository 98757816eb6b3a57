package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/**
 * Only the server call; the local decided set is not touched here.
 */
private suspend fun declineRequest(api: SyncClient, clubId: UUID, r: JoinRequest) {
    api.declineClubRequest(clubId, r.id)
}
