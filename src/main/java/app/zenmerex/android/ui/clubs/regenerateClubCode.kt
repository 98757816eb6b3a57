package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Regenerate the club's code. */
private suspend fun regenerateClubCode(api: SyncClient, clubId: UUID) {
    // Nothing local is updated here, and any failure propagates to the caller.
    api.regenerateClubCode(clubId)
}
