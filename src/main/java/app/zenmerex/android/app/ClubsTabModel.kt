package app.zenmerex.android.app

import androidx.compose.runtime.mutableStateOf
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.PendingAsk

/** My clubs and the clubs I asked to join, from the backend; none while signed out. */
class ClubsTabModel(private val realm: () -> RealmScope, private val signedIn: () -> Boolean) {
    val clubs = mutableStateOf<List<ClubSummary>?>(null)
    val pending = mutableStateOf<List<PendingAsk>>(emptyList())
    /** The token of an invite link that opened the app, until the clubs tab redeems it. */
    val invite = mutableStateOf<String?>(null)

    suspend fun refresh() {
        if (!signedIn()) {
            clubs.value = emptyList(); pending.value = emptyList()
            return
        }
        val mine = realm().client.fetchClubs()
        clubs.value = mine.clubs
        pending.value = mine.pending
    }
}
