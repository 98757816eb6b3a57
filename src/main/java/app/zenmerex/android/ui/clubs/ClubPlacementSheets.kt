package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import java.util.UUID

/** A sheet with a question and up to two actions, each run through its own runner before [onSaved]. */
@Composable
private fun PlacementSheet(
    title: String,
    message: String,
    actions: List<Pair<String, suspend (SyncClient) -> Unit>>,
    client: SyncClient?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val runner = rememberAdminRunner()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText(title, style = AppTheme.Typography.headline) },
        text = { AppText(message, style = AppTheme.Typography.body) },
        confirmButton = {
            Column {
                for ((label, action) in actions) {
                    AppButton(label, { client?.let { api -> runner.run({ action(api) }, { onSaved() }) } },
                        variant = ButtonVariant.Ghost, enabled = client != null && !runner.busy)
                }
            }
        },
        dismissButton = { AppButton("Cancel", onDismiss, variant = ButtonVariant.Ghost) },
        containerColor = AppTheme.Palette.card,
    )
    AdminRunnerChrome(runner, title)
}

/** Adds a workout to a series, following the series' own dates. */
@Composable
fun PlacementWhenSheet(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    client: SyncClient?,
    timeZone: String?,
) {
    val dates = ClubSchedule.of(clubId, timeZone).range(series.opensAt, series.closesAt) ?: "the series' dates"
    PlacementSheet(
        "Add to ${series.name}", "${workout.title} takes the next place and opens with the series: $dates.",
        listOf("Add to the series" to { api -> api.placeWorkout(clubId, series.id, workout.id); Unit }),
        client, onDismiss, onSaved,
    )
}

/** One placement: back onto the series' dates, or out of the series. */
@Composable
fun SeriesEntrySheet(
    clubId: UUID,
    workout: ClubWorkoutItem,
    series: SeriesSummary,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    client: SyncClient?,
    timeZone: String?,
) {
    val schedule = ClubSchedule.of(clubId, timeZone)
    val line = workout.placement(series.id)?.let { placementLine(it, schedule) } ?: series.name
    PlacementSheet(
        "${workout.title} in ${series.name}", line,
        listOf(
            "Follow the series' dates" to { api -> api.placeWorkout(clubId, series.id, workout.id); Unit },
            "Take it out of the series" to { api -> api.unplaceWorkout(clubId, series.id, workout.id) },
        ),
        client, onDismiss, onSaved,
    )
}
