package app.zenmerex.android.app

import androidx.compose.runtime.mutableStateOf
import app.zenmerex.android.domain.WorkoutTemplate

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
