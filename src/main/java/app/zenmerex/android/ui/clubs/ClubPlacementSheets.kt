/*
 * Dialogs that place a club workout into a series. PlacementSheet is the shared shell: it lists
 * labelled suspend actions as buttons and runs the tapped one through its own AdminRunner with the
 * SyncClient. It calls onSaved only when that action returns without throwing, while
 * AdminRunnerChrome shows progress and any failure. PlacementWhenSheet offers one action, which
 * places the workout on the series' dates. SeriesEntrySheet adds two date fields and three
 * actions: place with the typed dates, follow the series' dates, or take the workout out. Typed
 * dates are read as whole days in the club's time zone.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import java.time.LocalDate
import java.util.UUID

/** A sheet with a question, optional [fields] and its actions, each run through its own runner before [onSaved]. */
@Composable
private fun PlacementSheet(
    title: String,
    message: String,
    actions: List<Pair<String, suspend (SyncClient) -> Unit>>,
    client: SyncClient?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    fields: @Composable () -> Unit = {},
) {
    // One runner per sheet, so busy and failure belong to this dialog alone.
    val runner = rememberAdminRunner()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText(title, style = AppTheme.Typography.headline) },
        text = { Column { AppText(message, style = AppTheme.Typography.body); fields() } },
        confirmButton = {
            Column {
                // All actions share the runner. While one runs, busy disables every button, so
                // this sheet has only one call in flight at a time.
                for ((label, action) in actions) {
                    // With a null client the click does nothing, and the button is disabled
                    // anyway. onSaved runs inside the runner after the action succeeds; this shell
                    // never closes itself.
                    AppButton(label, { client?.let { api -> runner.run({ action(api) }, { onSaved() }) } },
                        variant = ButtonVariant.Ghost, enabled = client != null && !runner.busy)
                }
            }
        },
        dismissButton = { AppButton("Cancel", onDismiss, variant = ButtonVariant.Ghost) },
        containerColor = AppTheme.Palette.card,
        properties = wideSheet,
    )
    // Drawn alongside the dialog, with the sheet's title reused as the failure alert's title.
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
    // When range gives null, the message falls back to the worded phrase.
    val dates = ClubSchedule.of(clubId, timeZone).range(series.opensAt, series.closesAt) ?: "the series' dates"
    // The trailing Unit gives the lambda the type suspend (SyncClient) -> Unit, whatever
    // placeWorkout returns.
    PlacementSheet(
        "Add to ${series.name}", "${workout.title} takes the next place and opens with the series: $dates.",
        listOf("Add to the series" to { api -> api.placeWorkout(clubId, series.id, workout.id); Unit }),
        client, onDismiss, onSaved,
    )
}

/** One placement: its own dates (days in the club's zone), back onto the series' dates, or out of the series. */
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
    val placement = workout.placement(series.id)
    val line = placement?.let { placementLine(it, schedule) } ?: series.name
    // Prefilled with the placement's open day in the club's zone as ISO yyyy-mm-dd, or empty when
    // there is no placement or no date. remember has no keys, so typed text survives recomposition
    // but not the sheet leaving composition.
    var opens by remember { mutableStateOf(placement?.opensAt?.atZone(schedule.zone)?.toLocalDate()?.toString().orEmpty()) }
    var closes by remember { mutableStateOf(placement?.closesAt?.atZone(schedule.zone)?.toLocalDate()?.toString().orEmpty()) }
    // Blank text means no date. Anything else must parse as ISO yyyy-mm-dd, and LocalDate.parse
    // throws on other text, which the runner shows as the failure alert.
    fun day(typed: String) = typed.trim().ifEmpty { null }?.let(LocalDate::parse)
    // For "Use these dates", opens becomes the start of its day in the zone, and closes becomes
    // one second before the next day starts. A close day D therefore ends at D 23:59:59 local, so
    // the whole day counts.
    PlacementSheet(
        "${workout.title} in ${series.name}", line,
        listOf(
            "Use these dates" to { api ->
                api.placeWorkout(clubId, series.id, workout.id, day(opens)?.atStartOfDay(schedule.zone)?.toInstant(),
                    day(closes)?.plusDays(1)?.atStartOfDay(schedule.zone)?.toInstant()?.minusSeconds(1)); Unit
            },
            "Follow the series' dates" to { api -> api.placeWorkout(clubId, series.id, workout.id); Unit },
            "Take it out of the series" to { api -> api.unplaceWorkout(clubId, series.id, workout.id) },
        ),
        client, onDismiss, onSaved,
    ) {
        // Typing only updates local state; nothing is sent until an action button is tapped.
        OutlinedTextField(opens, { opens = it }, label = { Text("Opens on (yyyy-mm-dd)") }, singleLine = true)
        OutlinedTextField(closes, { closes = it }, label = { Text("Closes on (yyyy-mm-dd)") }, singleLine = true)
    }
}
