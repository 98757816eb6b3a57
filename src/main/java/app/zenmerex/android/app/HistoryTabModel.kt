package app.zenmerex.android.app

import androidx.compose.runtime.mutableStateOf
import app.zenmerex.android.persistence.StoredSession

/** The rowed sessions stored for the current backend, newest first. */
class HistoryTabModel(private val realm: () -> RealmScope) {
    val sessions = mutableStateOf<List<StoredSession>>(emptyList())

    suspend fun refresh() {
        sessions.value = realm().sessions.all().sortedByDescending { it.session.startedAt }
    }
}
