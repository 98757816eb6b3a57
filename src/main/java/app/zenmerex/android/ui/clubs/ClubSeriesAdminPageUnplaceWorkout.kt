package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/**
 * Sends only the three ids; no local state is changed here.
 */
private suspend fun unplaceWorkout(
    api: SyncClient, clubId: UUID, series: SeriesSummary, w: ClubWorkoutItem,
) {
    api.unplaceWorkout(clubId, series.id, w.id)
}
