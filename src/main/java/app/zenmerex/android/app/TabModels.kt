package app.zenmerex.android.app

import androidx.compose.runtime.mutableStateOf
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.StoredSession
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.PendingAsk

/** The rowed sessions stored for the current backend, newest first. */
class HistoryTabModel(private val realm: () -> RealmScope) {
    val sessions = mutableStateOf<List<StoredSession>>(emptyList())

    suspend fun refresh() {
        sessions.value = realm().sessions.all().sortedByDescending { it.session.startedAt }
    }
}

/** The stored workout templates; a refresh first syncs them with the backend when signed in. */
class WorkoutsTabModel(private val realm: () -> RealmScope, private val signedIn: () -> Boolean) {
    val templates = mutableStateOf<List<WorkoutTemplate>>(emptyList())

    suspend fun refresh() {
        if (signedIn()) realm().sync.refresh()
        reload()
    }

    suspend fun reload() {
        templates.value = realm().templates.all().sortedBy { it.title.lowercase() }
    }
}

/** The 5k benchmark: the best stored session of at least 5000 m, as seconds for 5000 m. */
class BenchmarksTabModel(private val realm: () -> RealmScope) {
    val pb5kSeconds = mutableStateOf<Int?>(null)

    suspend fun refresh() {
        pb5kSeconds.value = realm().sessions.all().map { it.session }
            .filter { it.totalMeters >= 5000.0 && it.totalSeconds > 0.0 }
            .minOfOrNull { it.totalSeconds * 5000.0 / it.totalMeters }?.toInt()
    }
}

/** My clubs and the clubs I asked to join, from the backend; none while signed out. */
class ClubsTabModel(private val realm: () -> RealmScope, private val signedIn: () -> Boolean) {
    val clubs = mutableStateOf<List<ClubSummary>?>(null)
    val pending = mutableStateOf<List<PendingAsk>>(emptyList())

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
