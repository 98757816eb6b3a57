package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.time.Instant
import java.util.UUID

@Composable
fun ClubWorkoutAdminView(
    clubId: UUID,
    workout: ClubWorkoutItem,
    clubName: String,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
    onOpenUrl: (String) -> Unit = {},
    pb5kSeconds: Int? = null,
    previewSeries: List<SeriesSummary>? = null,
    timeZone: String? = null,
    now: Instant = Instant.now(),
    onEdit: ((WorkoutTemplate) -> Unit)? = null,
    edited: WorkoutTemplate? = null,
    onEditHandled: () -> Unit = {},
    previewLive: LiveEvents? = null,
) {
    val item = workout                                   // what the parent passed
    // Admin-only refresh state: a tracked fetched copy of the workout and the
    // edit waiting for a save decision.
    var fresh by remember(workout.id) { mutableStateOf<ClubWorkoutItem?>(null) }
    var pendingEdit by remember {
        mutableStateOf<Pair<WorkoutTemplate, ClubWorkoutEdit>?>(null)
    }
    val runner = rememberAdminRunner()
    // A Grand Prix gets no client for the live admin.
    val live = rememberClubLiveAdmin(
        clubId, workout.id, if (workout.isGrandPrix) null else client, timeZone, now, previewLive,
    )
    val schedule = remember(timeZone) { ClubSchedule.of(clubId, timeZone) }
    // The club's whole series catalogue, for the series not yet on this
    // workout. A preview hands it in; otherwise it is fetched below.
    var fetchedSeries by remember(clubId) {
        mutableStateOf<List<SeriesSummary>>(emptyList())
    }
    // `editing` is the series whose entry sheet is open; `adding` is the
    // series being placed. Each sheet bumps `refreshes` when saved.
    var editing by remember { mutableStateOf<UUID?>(null) }
    var adding by remember { mutableStateOf<UUID?>(null) }

    // What to show / offer: the refreshed copy if there is one, else the
    // parent's workout, with the series available to place (every club series
    // not yet placed).
    val shown = fresh ?: item
    val shownSeries = previewSeries ?: fetchedSeries
    // Unarchived placements, and the ids of every placed series.
    val series = shown.series ?: emptyList()
    val placements = series.filter { !it.archived }
    // Archived placements still count here, so a series once placed, even if archived, is never
    // offered again.
    val placed = (shown.series ?: emptyList()).map { it.seriesId }.toSet()
    val available = shownSeries.filter { it.id !in placed }

    // Fetch the club's series once, unless a preview supplied them.
    LaunchedEffect(clubId) {
        val c = client ?: return@LaunchedEffect
        if (previewSeries != null) return@LaunchedEffect
        // A failed fetch shows an empty catalogue, and nothing retries it until `clubId` changes.
        fetchedSeries = runCatching { c.fetchClubSeries(clubId) }.getOrDefault(emptyList())
    }
    // Re-fetch after each admin change, then tell the parent. `refreshes` is
    // bumped when a change is saved.
    var refreshes by remember { mutableStateOf(0) }
    LaunchedEffect(refreshes) {
        // The counter starts at 0, so the first composition fetches nothing. Only a saved change
        // triggers this.
        if (refreshes == 0) return@LaunchedEffect
        val c = client ?: return@LaunchedEffect
        val items = runCatching {
            c.fetchClubWorkouts(clubId, includeArchived = true)
        }.getOrNull()
        // If the fetch fails or the workout is no longer listed, the previous refreshed copy stays
        // on screen.
        if (items != null) items.firstOrNull { it.id == item.id }?.let { fresh = it }
        // A failed series fetch keeps the old catalogue. The parent is told of the change even
        // when both fetches fail.
        runCatching { c.fetchClubSeries(clubId) }
            .getOrNull()?.let { fetchedSeries = it }
        onChanged()
    }

    // An edit handed back from the structure editor is saved here.
    LaunchedEffect(edited) {
        val draft = edited ?: return@LaunchedEffect
        // The parent is told the draft was taken before the save starts. The effect is keyed on
        // `edited`, so an equal draft handed in again does not save twice.
        onEditHandled()
        save(
            client, runner, { pendingEdit = it },
            clubId, workout, { fresh = it }, { refreshes = it }, draft, null,
        )
    }

    LazyColumn(
        modifier = modifier.appBandedList(),
    ) {
        addWorkoutContent(placements, shown, live, clubName, pb5kSeconds, clubColour, schedule, shownSeries, editing, available, runner, adding, onEdit, client, fresh, clubId, item, onChanged, this)
    }
    // Both buttons save. Only closing the alert without a choice drops the draft.
    pendingEdit?.let { (draft, edit) ->
        ClubAlert(
            title = "Save ${draft.title}?",
            message = decisionMessage(edit),
            confirmLabel = "Save it anyway",
            onDismiss = { pendingEdit = null },
            onConfirm = {
                saveAnyway(
                    draft, client, runner, { pendingEdit = it },
                    clubId, workout, { fresh = it }, { refreshes = it },
                )
            },
            dismissLabel = "Save as a new workout",
            onDismissTrigger = {
                saveAsNew(
                    draft, client, runner, { pendingEdit = it },
                    clubId, workout, { fresh = it }, { refreshes = it },
                )
            },
        )
    }
    // If the series is missing from the catalogue, no sheet opens, but `editing` stays set until a
    // refresh brings the series back.
    editing?.let { id ->
        findSummary(shownSeries, id)?.let { summary ->
            SeriesEntrySheet(
                clubId = clubId,
                workout = shown,
                series = summary,
                onDismiss = { editing = null },
                onSaved = { editing = null; refreshes++ },
                client = client,
                timeZone = timeZone,
            )
        }
    }
    adding?.let { id ->
        shownSeries.firstOrNull { it.id == id }?.let { summary ->
            PlacementWhenSheet(
                clubId = clubId,
                workout = shown,
                series = summary,
                onDismiss = { adding = null },
                onSaved = { adding = null; refreshes++ },
                client = client,
                timeZone = timeZone,
            )
        }
    }
    // Status chrome for the admin runner and for the live admin's runner.
    AdminRunnerChrome(runner, clubName)
    // The live admin's runner is shown without a club name.
    AdminRunnerChrome(live.runner, "")
}
