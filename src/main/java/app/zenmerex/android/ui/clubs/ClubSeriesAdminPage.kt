package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.sync.SeriesSchedule

// Bump the `refreshes` counter by one.
private suspend fun bumpRefreshes(refreshes: MutableState<Int>) {
    // Always a different value, so every reader of refreshes sees a change.
    refreshes.value = refreshes.value + 1
}

/**
 * Sends only the three ids; no local state is changed here.
 */
private suspend fun unplaceWorkout(
    api: SyncClient, clubId: UUID, series: SeriesSummary, w: ClubWorkoutItem,
) {
    api.unplaceWorkout(clubId, series.id, w.id)
}

private suspend fun previewScheduleChange(
    api: SyncClient, clubId: UUID, series: SeriesSummary, change: SeriesSchedule,
    preview: MutableState<SchedulePreview?>,
) {
    // The server's preview replaces any earlier one; if the call throws, the previous preview
    // stays.
    preview.value = api.previewSchedule(clubId, series.id, change)
}
