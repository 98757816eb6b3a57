package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubErgResult
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Change a club's target erg and store the result in [lastErgChange]. */
private suspend fun changeClubErg(api: SyncClient, clubId: UUID, choice: ErgChoice, lastErgChange: MutableState<ClubErgResult?>) {
    // If setClubErg throws, lastErgChange keeps its previous result and the exception reaches the
    // caller.
    lastErgChange.value = api.setClubErg(clubId, choice.erg)
}
