package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.shared.appBandedList
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.time.Instant
import java.util.UUID
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.menuHeader
import app.zenmerex.android.ui.shared.menuPageHead
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.SlidersHorizontal
import app.zenmerex.android.sync.ClubWorkoutEditMode
import app.zenmerex.android.ui.shared.AppToggle
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.color
import com.composables.icons.lucide.Layers
import androidx.compose.ui.draw.alpha
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.EmptyStateView
import com.composables.icons.lucide.LayoutList

// Lists a club's workouts in a banded lazy column.
@Composable
fun ClubWorkoutsAdminList(
    clubName: String,
    workouts: List<ClubWorkoutItem>,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    onOpen: (ClubWorkoutItem) -> Unit = {},
    onNewWorkout: () -> Unit = {},
) {
    // Rows come from clubWorkoutsAdminListItems, which gets this LazyListScope passed explicitly.
    // appBandedList is chained after the caller's modifier, so the caller's modifiers come first
    // in the chain.
    LazyColumn(
        modifier = modifier.appBandedList(),
        content = {
            clubWorkoutsAdminListItems(
                workouts = workouts,
                clubName = clubName,
                clubColour = clubColour,
                onOpen = onOpen,
                onNewWorkout = onNewWorkout,
                lazyListScope = this,
            )
        },
    )
}

private fun clubWorkoutsAdminListItems(
    workouts: List<ClubWorkoutItem>,
    clubName: String,
    clubColour: String?,
    onOpen: (ClubWorkoutItem) -> Unit,
    onNewWorkout: () -> Unit,
    lazyListScope: LazyListScope,
) {
    with(lazyListScope) {
        bandedPlainRow("head", first = false) {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                AppText(
                    clubName,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.textSecondary,
                )
                AppText("Club workouts", style = AppTheme.Typography.pageTitle)
            }
        }
        bandHeader("Workouts", workouts.size.toString(), "band-workouts")
        if (workouts.isEmpty()) {
            bandedPlainRow("empty", first = false) {
                AppText("No club workouts yet", color = AppTheme.Palette.textSecondary)
            }
        }
        // Only the first workout row opens the band; the empty-state row above is plain, so it
        // never does.
        workouts.forEachIndexed { index, w ->
            bandedRow("workout-${w.id}", first = index == 0) {
                ClubWorkoutOverviewRow(
                    template = w.asTemplate(),
                    overview = adminListOverview(w),
                    clubColour = clubColour,
                    onOpen = { onOpen(w) },
                )
            }
        }
        // The insertion row opens the band when there are no workouts above it.
        bandedRow("new-workout", first = workouts.isEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
            ) {
                AppInsertionRow(
                    "New workout",
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, onClick = onNewWorkout),
                )
            }
        }
    }
}

fun effortsLabel(n: Int): String =
    when {
        // Zero and negative counts both read "No efforts", e.g. 0 and -1; 1 is singular, 3 gives
        // "3 efforts".
        n < 1 -> "No efforts"
        n == 1 -> "1 effort"
        else -> "$n efforts"
    }

/** Overview for a row in the admin list: the live series it belongs to, its efforts and grand prix line. */
fun adminListOverview(w: ClubWorkoutItem): ClubOverview {
    // A null series list is treated like an empty one.
    val names = (w.series ?: emptyList()).filter { !it.archived }.map { it.seriesName }
    // Empty names with isInNoSeries() false means the workout does belong to series, but every one
    // of them was filtered out above as archived.
    val archivedOnly = names.isEmpty() && !w.isInNoSeries
    // detail stays null when effortCount is null.
    var overview =
        ClubOverview(
            grandPrixLine = w.grandPrixLine,
            detail = w.effortCount?.let { effortsLabel(it) },
            belowBar =
                ClubOverview.Fact(
                    when {
                        // Live series names are joined in list order, e.g. A and B give "In A ·
                        // B".
                        names.isNotEmpty() -> "In " + names.joinToString(" · ")
                        archivedOnly -> "Only in an archived series"
                        else -> "In no series"
                    },
                    if (names.isEmpty()) ClubOverview.Tone.Muted else ClubOverview.Tone.Current,
                ),
        )
    // Hidden overrides the tone to Muted whatever the series state, but keeps the series text
    // after the prefix, e.g. "Hidden from members · In A".
    if (w.hidden) {
        overview =
            overview.copy(
                belowBar =
                    ClubOverview.Fact(
                        "Hidden from members · ${overview.belowBar?.label ?: ""}",
                        ClubOverview.Tone.Muted,
                    ),
            )
    }
    return overview
}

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
    // Admin-only refresh state: a tracked fetched copy of the workout and the
    // edit waiting for a save decision.
    val fresh = remember(workout.id) { mutableStateOf<ClubWorkoutItem?>(null) }
    val pendingEdit = remember {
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
    val editing = remember { mutableStateOf<UUID?>(null) }
    val adding = remember { mutableStateOf<UUID?>(null) }

    // What to show / offer: the refreshed copy if there is one, else the
    // parent's workout, with the series available to place (every club series
    // not yet placed).
    val shown = fresh.value ?: workout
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
    val refreshes = remember { mutableStateOf(0) }
    LaunchedEffect(refreshes.value) {
        // The counter starts at 0, so the first composition fetches nothing. Only a saved change
        // triggers this.
        if (refreshes.value == 0) return@LaunchedEffect
        val c = client ?: return@LaunchedEffect
        val items = runCatching {
            c.fetchClubWorkouts(clubId, includeArchived = true)
        }.getOrNull()
        // If the fetch fails or the workout is no longer listed, the previous refreshed copy stays
        // on screen.
        if (items != null) items.firstOrNull { it.id == workout.id }?.let { fresh.value = it }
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
            client, runner, pendingEdit,
            clubId, workout, fresh, refreshes, draft, null,
        )
    }

    LazyColumn(
        modifier = modifier.appBandedList(),
    ) {
        workoutAdminItems(placements, shown, live, clubName, pb5kSeconds, clubColour, schedule, shownSeries, editing, available, runner, adding, onEdit, client, fresh, clubId, workout, onChanged)
    }
    // Both buttons save. Only closing the alert without a choice drops the draft.
    pendingEdit.value?.let { (draft, edit) ->
        ClubAlert(
            title = "Save ${draft.title}?",
            message = decisionMessage(edit),
            confirmLabel = "Save it anyway",
            onDismiss = { pendingEdit.value = null },
            onConfirm = {
                saveInResetMode(
                    draft, client, runner, pendingEdit,
                    clubId, workout, fresh, refreshes,
                )
            },
            dismissLabel = "Save as a new workout",
            onDismissTrigger = {
                saveInNewMode(
                    draft, client, runner, pendingEdit,
                    clubId, workout, fresh, refreshes,
                )
            },
        )
    }
    // If the series is missing from the catalogue, no sheet opens, but `editing` stays set until a
    // refresh brings the series back.
    editing.value?.let { id ->
        seriesSummary(id, shownSeries)?.let { summary ->
            SeriesEntrySheet(
                clubId = clubId,
                workout = shown,
                series = summary,
                onDismiss = { editing.value = null },
                onSaved = { editing.value = null; refreshes.value++ },
                client = client,
                timeZone = timeZone,
            )
        }
    }
    adding.value?.let { id ->
        shownSeries.firstOrNull { it.id == id }?.let { summary ->
            PlacementWhenSheet(
                clubId = clubId,
                workout = shown,
                series = summary,
                onDismiss = { adding.value = null },
                onSaved = { adding.value = null; refreshes.value++ },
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

// Builds the rows of the workout admin list: the heading, the series
// placements, the add row, and the edit, on-its-own and hidden rows.
private fun LazyListScope.workoutAdminItems(
    placements: List<SeriesPlacement>,
    shown: ClubWorkoutItem,
    live: ClubLiveAdmin,
    clubName: String,
    pb5kSeconds: Int?,
    clubColour: String?,
    schedule: ClubSchedule,
    shownSeries: List<SeriesSummary>,
    editing: MutableState<UUID?>,
    candidates: List<SeriesSummary>,
    runner: AdminRunner,
    adding: MutableState<UUID?>,
    onEdit: ((WorkoutTemplate) -> Unit)?,
    client: SyncClient?,
    fresh: MutableState<ClubWorkoutItem?>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    onChanged: suspend () -> Unit,
) {
    menuPageHead(key = "head") {
        Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            AppText(
                clubName,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.textSecondary,
            )
            AppText(shown.title, style = AppTheme.Typography.pageTitle)
            val gp = shown.grandPrixLine
            // A grand prix line takes the place of the interval bar; a workout with no blocks
            // shows neither.
            if (gp != null) {
                AppText(
                    gp,
                    style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    color = AppTheme.Palette.ink,
                )
            } else if (shown.blocks.isNotEmpty()) {
                // The coloured interval plan.
                IntervalBarView(template = shown.asTemplate(), pb5kSeconds = pb5kSeconds)
            }
            AppText(
                workoutAdminMetaLine(shown),
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
    // The count shows only when there are placements, never as "0".
    menuHeader(title = "In series", trailing = placements.takeIf { it.isNotEmpty() }
        ?.size?.toString(), key = "band-in-series")
    if (placements.isEmpty()) {
        bandedRow(key = "none", divider = true) {
            AppText(
                "Not in a series.",
                color = AppTheme.Palette.textSecondary,
            )
        }
    }
    // Only the first placement draws a separator. Keys come from seriesId, so each series may
    // appear once; a repeated key makes the lazy list throw.
    placements.forEachIndexed { i, p ->
        bandedRow(key = "placement-${p.seriesId}", divider = i == 0) {
            PlacementItem(p, clubColour, schedule, shownSeries, editing)
        }
    }
    item(key = "add") {
        AddToSeriesItem(candidates, runner, adding)
    }
    menuHeader(
        title = "In the club",
        key = "band-in-club",
    )
    // Grand prix workouts get no edit row, so the on-its-own row below takes the band's separator
    // in its place.
    if (!shown.isGrandPrix) {
        bandedRow(key = "edit", divider = true) {
            ClubSettingRow(
                "Edit the workout", Lucide.SlidersHorizontal, detail = "Name and plan",
                enabled = !runner.busy && onEdit != null,
                onClick = remember(onEdit, shown) { { onEdit?.invoke(shown.asTemplate()) } },
            )
        }
    }
    // Outside any series the workout is always open on its own, so the
    // toggle shows on and is locked there.
    bandedRow(key = "on-its-own", divider = shown.isGrandPrix) {
        val on = shown.onItsOwn
        // The stored flag still picks the wording, but the switch itself reads on whenever there
        // are no placements.
        AdminToggleRow(
            "Open on its own",
            onItsOwnLine(placements.isNotEmpty(), on),
            on || placements.isEmpty(),
            !runner.busy && placements.isNotEmpty(),
            remember(client, runner, fresh, clubId, workout, onChanged) {
                { wanted -> applyOnItsOwnChange(client, runner, onChanged, clubId, workout, fresh, wanted) }
            },
        )
    }
    bandedRow(key = "hidden") {
        // Each remembered callback is rebuilt whenever any value it captures changes, so it never
        // acts on a stale client, workout or state.
        AdminToggleRow(
            "Hide from members",
            if (shown.hidden) {
                "Only admins see it. Its places and dates are kept."
            } else {
                "Members see it wherever it is open."
            },
            shown.hidden,
            !runner.busy,
            remember(client, runner, fresh, clubId, workout, onChanged) {
                { wanted -> applyWorkoutHideChange(client, runner, onChanged, clubId, workout, fresh, wanted) }
            },
        )
    }
    // Grand prix workouts skip the live admin section.
    if (!shown.isGrandPrix) {
        clubLiveAdminSection(live)
    }
}

// MARK: - Placement row

/** One placement item; tapping it opens that series' editor. */
@Composable
private fun PlacementItem(
    p: SeriesPlacement,
    clubColour: String?,
    schedule: ClubSchedule,
    shownSeries: List<SeriesSummary>,
    editing: MutableState<UUID?>,
) {
    // Tapping stores this placement's series id in editing.
    PlacementRow(
        p,
        seriesSummary(p.seriesId, shownSeries),
        clubColour,
        schedule,
        onClick = { editing.value = p.seriesId },
    )
}

// MARK: - Add to series

/** The add-to-series picker; disabled while the runner is busy. */
@Composable
private fun AddToSeriesItem(
    candidates: List<SeriesSummary>,
    runner: AdminRunner,
    adding: MutableState<UUID?>,
) {
    Box(
        modifier = Modifier
            .padding(horizontal = AppTheme.Spacing.md)
            .padding(top = AppTheme.Spacing.sm),
    ) {
        // Picks are disabled while the runner is busy, so a second add cannot start during one in
        // progress. The picked series id is stored in adding.
        AddToSeries(candidates, !runner.busy, onAdd = { adding.value = it })
    }
}

private fun applyOnItsOwnChange(
    client: SyncClient?,
    runner: AdminRunner,
    onChanged: suspend () -> Unit,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem?>,
    on: Boolean,
) {
    // Without a client nothing runs and onChanged is never called, so the requested change is
    // dropped silently.
    val c = client ?: return
    // onChanged goes to the runner rather than being called here.
    runner.run(
        { setWorkoutOnItsOwn(c, clubId, workout, on, fresh) },
        onChanged,
    )
}

private fun applyWorkoutHideChange(
    client: SyncClient?,
    runner: AdminRunner,
    onChanged: suspend () -> Unit,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem?>,
    hide: Boolean,
) {
    // A null client makes this a no-op as well, and the runner is never started.
    val c = client ?: return
    runner.run(
        { setWorkoutHidden(c, clubId, workout, hide, fresh) },
        onChanged,
    )
}

/** Saves the draft in reset mode. */
private fun saveInResetMode(
    draft: WorkoutTemplate,
    client: SyncClient?,
    runner: AdminRunner,
    pendingEdit: MutableState<Pair<WorkoutTemplate, ClubWorkoutEdit>?>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem?>,
    refreshes: MutableState<Int>,
) {
    // This differs from saveInNewMode only in the mode it passes.
    save(client, runner, pendingEdit, clubId, workout, fresh, refreshes, draft, ClubWorkoutEditMode.Reset)
}

/** Saves the draft as a new version. */
private fun saveInNewMode(
    draft: WorkoutTemplate,
    client: SyncClient?,
    runner: AdminRunner,
    pendingEdit: MutableState<Pair<WorkoutTemplate, ClubWorkoutEdit>?>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem?>,
    refreshes: MutableState<Int>,
) {
    save(client, runner, pendingEdit, clubId, workout, fresh, refreshes, draft, ClubWorkoutEditMode.New)
}

// MARK: - Toggle row

/** One settings row: title + caption with a trailing switch. */
@Composable
private fun AdminToggleRow(
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    AppToggle(
        checked = checked,
        onCheckedChange = onChange,
        modifier = Modifier.clubMenuRow(),
        accentColor = AppTheme.Palette.go,
        enabled = enabled,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText(title, style = AppTheme.Typography.subheadline)
            AppText(detail, style = AppTheme.Typography.caption, color = AppTheme.Palette.inkFaint)
        }
    }
}

/**
 * Says whether a workout is open on its own dates: always when it is in no
 * series, otherwise depending on [on].
 */
internal fun onItsOwnLine(inSeries: Boolean, on: Boolean): String = when {
    // This is checked first, so [on] is ignored for a workout in no series.
    !inSeries -> "It is in no series, so it is always open on its own."
    on -> "Open in its series and on its own dates too."
    else -> "Open only where its series opens it."
}

/**
 * Names what would change and how many results are already on the board, and
 * explains that saving as a new workout leaves the old one untouched.
 */
internal fun decisionMessage(edit: ClubWorkoutEdit): String {
    val n = edit.losing
    // Only exactly one is singular: zero reads "The 0 results".
    val resultWord = if (n == 1) "result" else "results"
    return "${edit.whatChanged}\n\n" +
        "The $n $resultWord already on the board stay there, and they were set against the old version " +
        "— so the board stops comparing like with like.\n\n" +
        "Saving as a new workout leaves this one, and its board, exactly as they are."
}

/**
 * Missing parts are dropped, so with one part there is no separator, and with neither the line is
 * empty.
 */
internal fun workoutAdminMetaLine(w: ClubWorkoutItem): String = listOf(
    w.ergType?.label,
    w.donePercent?.let { "${CompletionDisplay.percent(it)} have rowed it" },
).mapNotNull { it }.joinToString(" · ")

/** The workout's place in the series, if known, followed by its dates. */
internal fun placementLine(p: SeriesPlacement, schedule: ClubSchedule): String {
    val parts = mutableListOf<String>()
    // Copied into a local so the null check still holds when it is used in the string below.
    val position = p.position
    // With a count this reads "Place 2 of 5", without one "Place 2", and with no position the part
    // is left out.
    if (position != null) parts += if (p.placeCount != null) "Place $position of ${p.placeCount}" else "Place $position"
    // Used when the range gives null, so the line never ends up empty.
    parts += schedule.range(p.opensAt, p.closesAt) ?: "The series' dates"
    return parts.joinToString(" · ")
}

/**
 * One placement of the workout in a series. The row is only tappable when the
 * series is known.
 */
@Composable
private fun PlacementRow(
    p: SeriesPlacement,
    series: SeriesSummary?,
    clubColour: String?,
    schedule: ClubSchedule,
    onClick: () -> Unit,
) {
    // The club's colour, or the primary text colour when it has none.
    val tile = BrandColour.color(clubColour) ?: AppTheme.Palette.textPrimary
    // This is null when the series is unknown, which hides the badge below.
    val ownDates = series?.let { p.hasOwnDates(it) }
    Row(
        modifier = Modifier
            .clickable(enabled = series != null, role = Role.Button, onClick = onClick)
            .clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(Lucide.Layers, tile)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText(
                p.seriesName,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            // Tabular figures keep the digits of places and dates the same width from row to row.
            AppText(
                text = placementLine(p, schedule),
                style = AppTheme.Typography.caption.copy(fontFeatureSettings = "tnum"),
                color = AppTheme.Palette.textSecondary,
            )
        }
        // Shown only when the series is known: whether the placement has its own dates.
        if (ownDates != null) {
            AppText(
                text = if (ownDates) "Own dates" else "Follows",
                style = AppTheme.Typography.caption.copy(
                    fontWeight = if (ownDates) FontWeight.SemiBold else FontWeight.Normal,
                ),
                color = if (ownDates) tile else AppTheme.Palette.textSecondary,
            )
        }
        NavigationChevron()
    }
}

// "Add to a series" row that opens a menu of candidate series.
@Composable
private fun AddToSeries(
    candidates: List<SeriesSummary>,
    isEnabled: Boolean,
    onAdd: (UUID) -> Unit,
) {
    // Whether the menu is open survives recomposition and starts as closed.
    var expanded by remember { mutableStateOf(false) }
    // Clicking opens the menu only when adding is allowed and at least one series exists, so the
    // menu never opens with nothing in it.
    val actionEnabled = isEnabled && candidates.isNotEmpty()

    Box(modifier = Modifier.fillMaxWidth()) {
        AppInsertionRow(
            title = "Add to a series",
            modifier = Modifier
                .fillMaxWidth()
                .alpha(
                    if (candidates.isEmpty()) AppTheme.Control.disabledOpacity else 1f,
                )
                .clickable(enabled = actionEnabled, role = Role.Button) { expanded = true },
        )
        AppDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Choosing a series closes the menu first, then hands that series' id to onAdd.
            candidates.forEach { series ->
                ClubMenuItem(
                    title = series.name,

                    onClick = {
                        expanded = false
                        onAdd(series.id)
                    },
                )
            }
        }
    }
}

// Finds the series with the given id, or null if there is none.
fun seriesSummary(id: UUID, series: List<SeriesSummary>): SeriesSummary? =
    series.firstOrNull { it.id == id }

// Save an edit with the chosen scope; a decision request is kept pending for the user.
private fun save(
    client: SyncClient?,
    runner: AdminRunner,
    pendingEdit: MutableState<Pair<WorkoutTemplate, ClubWorkoutEdit>?>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem?>,
    refreshes: MutableState<Int>,
    draft: WorkoutTemplate,
    mode: ClubWorkoutEditMode?,
) {
    // Cleared first so an old decision prompt never outlives a new save; it returns only if
    // this result asks again.
    pendingEdit.value = null
    val api = client ?: return
    runner.run({
        val result = api.editClubWorkout(clubId, workout.id, draft, mode)
        // A "copied" outcome leaves fresh as it was; any other result that needs no decision
        // replaces it.
        if (result.needsDecision) pendingEdit.value = draft to result
        else if (result.outcome != "copied") fresh.value = result.workout
    }, { refreshes.value++ })
}

// Hide or unhide a club workout. The response row reflects the change, so it replaces `fresh`.
private suspend fun setWorkoutHidden(
    api: SyncClient, clubId: UUID, workout: ClubWorkoutItem, hide: Boolean,
    fresh: MutableState<ClubWorkoutItem?>,
) { fresh.value = api.setClubWorkoutHidden(clubId, workout.id, hide) }

// Mark / unmark a club workout as standing on its own and keep the row the server returns.
private suspend fun setWorkoutOnItsOwn(
    api: SyncClient, clubId: UUID, workout: ClubWorkoutItem, on: Boolean,
    fresh: MutableState<ClubWorkoutItem?>,
) { fresh.value = api.setClubWorkoutOnItsOwn(clubId, workout.id, on) }

// Composable pieces of the club workout admin view.
object ClubWorkoutAdminViewParts {
    /**
     * Empty state for a club with no workouts, using the same list icon as the detail view.
     */
    internal val noWorkoutsEmptyState: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.LayoutList,
            title = "No club workouts yet.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    /**
     * clubMenuRow gives this plain text the same layout as the menu rows around it. The secondary
     * colour marks it as a status, not a choice.
     */
    internal val inNoSeriesText: @Composable () -> Unit = {
        AppText(
            text = "In no series.",
            modifier = Modifier.clubMenuRow(),
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary
        )
    }
}
