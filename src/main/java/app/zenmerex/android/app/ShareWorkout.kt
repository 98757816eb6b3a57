package app.zenmerex.android.app

import androidx.compose.runtime.MutableState

import app.zenmerex.android.sync.PublishResult
import app.zenmerex.android.ui.library.WorkoutListRow

/** Publishes the row's workout and stores the result; a failed share stays silent. */
internal suspend fun shareWorkout(
    realm: RealmScope,
    row: WorkoutListRow,
    sharing: MutableState<PublishResult?>,
) {
    // On failure, sharing keeps its previous value instead of being cleared.
    runCatching { realm.client.publishWorkout(row.id) }.getOrNull()?.let { sharing.value = it }
}
