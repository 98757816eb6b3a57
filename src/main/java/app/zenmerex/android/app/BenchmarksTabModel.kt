package app.zenmerex.android.app

import androidx.compose.runtime.mutableStateOf

/** The 5k benchmark: the best stored session of at least 5000 m, as seconds for 5000 m. */
class BenchmarksTabModel(private val realm: () -> RealmScope) {
    val pb5kSeconds = mutableStateOf<Int?>(null)

    suspend fun refresh() {
        pb5kSeconds.value = realm().sessions.all().map { it.session }
            .filter { it.totalMeters >= 5000.0 && it.totalSeconds > 0.0 }
            .minOfOrNull { it.totalSeconds * 5000.0 / it.totalMeters }?.toInt()
    }
}
