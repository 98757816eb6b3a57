package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

private suspend fun previewScheduleChange(
    api: SyncClient, clubId: UUID, series: SeriesSummary, change: SeriesSchedule,
    preview: MutableState<SchedulePreview?>,
) {
    // The server's preview replaces any earlier one; if the call throws, the previous preview
    // stays.
    preview.value = api.previewSchedule(clubId, series.id, change)
}
