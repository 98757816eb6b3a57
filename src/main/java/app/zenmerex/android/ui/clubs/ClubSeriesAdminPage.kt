/*
 * Shows one series to its admins and lets them change it. The page has a header, a row for each
 * placed workout with a take-out button, and a button to start a new workout for each erg type.
 * Every server call goes through an AdminRunner, whose follow-up calls bumpRefreshes. The new
 * counter value re-keys the page's fetch effect, so the series and its workouts are reloaded from
 * the server instead of patched locally. ScheduleChangeSheet needs a preview before it offers
 * Apply, and any edit clears that preview. SeriesNameSheet is the name and description form used
 * by SeriesDetailsSheet and by the series list.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.ui.shared.color
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ChipPicker
import app.zenmerex.android.sync.ReleaseMode
import com.composables.icons.lucide.CalendarClock
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import app.zenmerex.android.ui.shared.menuPageHead
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus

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
    // The page's list changes only after the caller's bump of the refresh counter makes it fetch
    // the workouts again.
    api.unplaceWorkout(clubId, series.id, w.id)
}

/**
 * The sheet uses this state to pick its button: a non-null value turns Preview into Apply, and any
 * edit sets it back to null.
 */
private suspend fun previewScheduleChange(
    api: SyncClient, clubId: UUID, series: SeriesSummary, change: SeriesSchedule,
    preview: MutableState<SchedulePreview?>,
) {
    // The server's preview replaces any earlier one; if the call throws, the previous preview
    // stays.
    preview.value = api.previewSchedule(clubId, series.id, change)
}

/** A series for its admins: what it is, its workouts in order (each can be taken out) and new workouts for it. */
@Composable
fun ClubSeriesAdminPage(
    clubId: UUID,
    clubName: String,
    seeded: SeriesSummary,
    initialWorkouts: List<ClubWorkoutItem>,
    colour: String?,
    client: SyncClient,
    runner: AdminRunner,
    zone: String?,
    refreshKey: Int,
    onPick: (ErgType) -> Unit,
    created: ClubWorkoutItem?,
    onCreatedPlaced: () -> Unit,
) {
    // Keyed on the seeded id, so opening a different series starts fresh. While the id stays the
    // same, a new seeded or initialWorkouts value is ignored and only the fetch effect below
    // replaces these.
    var series by remember(seeded.id) { mutableStateOf(seeded) }
    var workouts by remember(seeded.id) { mutableStateOf(initialWorkouts) }
    // Starts at 0 and goes up by one after each successful action. It is not keyed, so it lives as
    // long as the page.
    val refreshes = remember { mutableStateOf(0) }
    // While true, ScheduleChangeSheet is shown at the bottom of the page.
    var rescheduling by remember { mutableStateOf(false) }
    // With a null zone, ClubSchedule.of uses the zone recorded in ClubZones for the club, and
    // falls back to UTC when none is recorded or the name doesn't parse.
    val schedule = remember(zone) { ClubSchedule.of(clubId, zone) }
    // A workout made for this series is placed in it, then the route lets go of it.
    LaunchedEffect(created?.id) {
        val made = created ?: return@LaunchedEffect
        // onCreatedPlaced runs before the bump, so the route lets go of the workout before the
        // refetch shows it in the list.
        runner.run({ client.placeWorkout(clubId, seeded.id, made.id) }, { onCreatedPlaced(); bumpRefreshes(refreshes) })
    }
    // Runs on first composition and again whenever the caller's refreshKey or the local refresh
    // counter changes.
    LaunchedEffect(refreshKey, refreshes.value) {
        // On first open with workouts handed in, both keys are 0 and the seeded data is shown
        // without a fetch. The series list always passes an empty list, so a series opened from
        // there fetches at once.
        if (refreshKey == 0 && refreshes.value == 0 && initialWorkouts.isNotEmpty()) return@LaunchedEffect
        // A failed fetch is swallowed and the old value stays. The series is replaced only if the
        // returned list still holds this id.
        runCatching { client.fetchClubSeries(clubId) }.getOrNull()?.firstOrNull { it.id == seeded.id }?.let { series = it }
        // Archived workouts are fetched too, so seriesPlaces gets the full list to choose from.
        runCatching { client.fetchClubWorkouts(clubId, includeArchived = true) }.getOrNull()?.let { workouts = it }
    }
    // Worked out again on every recomposition against the current time.
    val placed = seriesPlaces(workouts, series.id, isAdmin = true, now = java.time.Instant.now())
    LazyColumn(Modifier.appBandedList()) {
        menuPageHead("head") {
            Column {
                AppText(clubName, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.textSecondary)
                AppText(series.name, style = AppTheme.Typography.pageTitle)
                // listOfNotNull drops the range when the series has neither date, leaving only the
                // release mode label.
                AppText(
                    listOfNotNull(series.releaseMode.label, schedule.range(series.opensAt, series.closesAt)).joinToString(" · "),
                    style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary,
                )
                series.description?.let { AppText(it, style = AppTheme.Typography.footnote) }
            }
        }
        bandedRow("schedule", first = true) {
            // Disabled while the runner is busy, so the schedule can't be opened in the middle of
            // another call.
            ClubSettingRow("Schedule", Lucide.CalendarClock, value = series.releaseMode.label, enabled = !runner.busy) { rescheduling = true }
        }
        // The count shown beside the heading is the number of rows listed below it.
        menuHeader("Workouts", placed.size.toString(), key = "band-workouts")
        placed.forEachIndexed { i, w ->
            bandedRow("placed-${w.id}", first = i == 0) {
                Row(Modifier.clubMenuRow(), verticalAlignment = Alignment.CenterVertically) {
                    ClubMenuIconTile(Lucide.Plus, BrandColour.color(colour))
                    Column(Modifier.weight(1f)) {
                        AppText(w.title, style = AppTheme.Typography.subheadline)
                        // A caption appears only when the workout has a placement entry for this
                        // series. A workout tied to the series only through its own seriesId shows
                        // no line.
                        w.placement(series.id)?.let { AppText(placementLine(it, schedule), style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary) }
                    }
                    // Take out sends the unplace call and then bumps the counter. The row stays
                    // until the refetch returns without it.
                    AppButton("Take out", { runner.run({ unplaceWorkout(client, clubId, series, w) }, { bumpRefreshes(refreshes) }) },
                        variant = ButtonVariant.Secondary, size = ButtonSize.Small, enabled = !runner.busy)
                }
            }
        }
        menuHeader("New workout", key = "band-new")
        // One row for each ErgType entry. onPick only hands the erg outward; this page places a
        // workout only once it comes back through created.
        ErgType.entries.forEachIndexed { i, erg ->
            bandedRow("new-${erg.name}", first = i == 0) {
                ClubSettingRow("New ${erg.label} workout", Lucide.Plus, accessory = ClubRowAccessory.None, enabled = !runner.busy) { onPick(erg) }
            }
        }
    }
    if (rescheduling) {
        // onSaved swaps in the summary the server returned, then bumps the counter so the workouts
        // are fetched again, since their dates may have moved.
        ScheduleChangeSheet(clubId, series, client, schedule, { rescheduling = false }) { series = it; bumpRefreshes(refreshes) }
    }
}

/** How the series releases its workouts; a preview shows which move before the change is applied. */
@Composable
fun ScheduleChangeSheet(
    clubId: UUID,
    series: SeriesSummary,
    client: SyncClient,
    schedule: ClubSchedule,
    onDismiss: () -> Unit,
    onSaved: suspend (SeriesSummary) -> Unit,
) {
    // The sheet has its own runner, so its busy state is separate from the page's;
    // AdminRunnerChrome below is given this runner.
    val runner = rememberAdminRunner()
    // These fields are seeded once from the series when the sheet opens. Null values become empty
    // text so they can be typed into.
    var mode by remember { mutableStateOf(series.releaseMode) }
    var firstOpensOn by remember { mutableStateOf(series.firstOpensOn.orEmpty()) }
    var cadence by remember { mutableStateOf(series.cadenceDays?.toString().orEmpty()) }
    var open by remember { mutableStateOf(series.openDays?.toString().orEmpty()) }
    val preview = remember { mutableStateOf<SchedulePreview?>(null) }
    // Rebuilt on every recomposition from the current text. A blank date becomes null. A count
    // that is not a whole number, such as "7d", becomes null, while "7" becomes 7.
    val change = SeriesSchedule(mode.raw, firstOpensOn.trim().ifEmpty { null }, cadence.toIntOrNull(), open.toIntOrNull())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText("Schedule", style = AppTheme.Typography.headline) },
        text = {
            Column {
                // Each input clears the preview, so Apply is offered only for a preview made from
                // the current values.
                ChipPicker(ReleaseMode.entries, { it.label }, mode) { mode = it; preview.value = null }
                OutlinedTextField(firstOpensOn, { firstOpensOn = it; preview.value = null }, label = { Text("First opens on (yyyy-mm-dd)") }, singleLine = true)
                OutlinedTextField(cadence, { cadence = it; preview.value = null }, label = { Text("Days between openings") }, singleLine = true)
                OutlinedTextField(open, { open = it; preview.value = null }, label = { Text("Days each stays open") }, singleLine = true)
                // The header counts moved rows against all rows, e.g. 3 moved of 5 returned reads
                // "3 of 5 move". A row with neither date reads "no dates".
                preview.value?.let { p ->
                    AppText("${p.moved} of ${p.rows.size} move", style = AppTheme.Typography.subheadline)
                    p.rows.forEach { AppText("${it.title} · ${schedule.range(it.opensAt, it.closesAt) ?: "no dates"}", style = AppTheme.Typography.caption) }
                }
            }
        },
        confirmButton = {
            if (preview.value == null) {
                AppButton("Preview", { runner.run({ previewScheduleChange(client, clubId, series, change, preview) }) },
                    variant = ButtonVariant.Ghost, enabled = !runner.busy)
            } else {
                // The server's updated summary goes to onSaved, and the sheet is dismissed only
                // after that in the same block.
                AppButton("Apply", { runner.run({ onSaved(client.setSeriesSchedule(clubId, series.id, change)); onDismiss() }) },
                    variant = ButtonVariant.Ghost, enabled = !runner.busy)
            }
        },
        dismissButton = { AppButton("Cancel", onDismiss, variant = ButtonVariant.Ghost) },
        containerColor = AppTheme.Palette.card,
        properties = wideSheet,
    )
    AdminRunnerChrome(runner, series.name)
}

/** A name and description, typed and saved; the series list and the series admin share it. */
@Composable
internal fun SeriesNameSheet(
    title: String,
    name: String,
    description: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (name: String, description: String?) -> Unit,
) {
    // These hold what is typed. They are remembered without keys, so new name or description
    // arguments don't reset them while the sheet is shown.
    var typedName by remember { mutableStateOf(name) }
    var typedDescription by remember { mutableStateOf(description.orEmpty()) }
    // Save trims the name and turns a blank description into null. It is disabled while busy or
    // while the name is blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText(title, style = AppTheme.Typography.headline) },
        text = {
            Column {
                OutlinedTextField(typedName, { typedName = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(typedDescription, { typedDescription = it }, label = { Text("Description") })
            }
        },
        confirmButton = {
            AppButton("Save", { onSave(typedName.trim(), typedDescription.trim().ifEmpty { null }) },
                variant = ButtonVariant.Ghost, enabled = !busy && typedName.isNotBlank())
        },
        dismissButton = { AppButton("Cancel", onDismiss, variant = ButtonVariant.Ghost) },
        containerColor = AppTheme.Palette.card,
        properties = wideSheet,
    )
}

/**
 * Edits a series' name and description through SeriesNameSheet. The update goes to the server, its
 * result goes to onSaved, and then the sheet is dismissed.
 */
@Composable
fun SeriesDetailsSheet(
    clubId: UUID,
    series: SeriesSummary,
    client: SyncClient,
    onDismiss: () -> Unit,
    onSaved: (SeriesSummary) -> Unit,
) {
    val runner = rememberAdminRunner()
    // The sheet's busy flag comes from this sheet's own runner, so Save is disabled during the
    // update call.
    SeriesNameSheet("Name and description", series.name, series.description, runner.busy, onDismiss) { name, description ->
        runner.run({
            onSaved(client.updateSeries(clubId, series.id, name, description))
            onDismiss()
        })
    }
    AdminRunnerChrome(runner, series.name)
}
