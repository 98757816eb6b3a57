package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutEditMode
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppToggle
import java.util.UUID

// MARK: - Placement row

/** One placement item; tapping it opens that series' editor. */
@Composable
private fun PlacementItem(
    p: SeriesPlacement,
    clubColour: String,
    schedule: ClubSchedule,
    shownSeries: List<SeriesSummary>,
    editing: MutableState<UUID?>,
) {
    // Tapping stores this placement's series id in editing.
    PlacementRow(
        p,
        summary(shownSeries, p.seriesId),
        clubColour,
        schedule,
        onClick = { setEditing(editing, p.seriesId) },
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
        AddToSeries(candidates, !runner.busy, onPick = { setAdding(adding, it) })
    }
}

private fun applyWorkoutOnChange(
    client: SyncClient?,
    runner: AdminRunner,
    onChanged: (ClubWorkoutItem) -> Unit,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem>,
    on: Boolean,
) {
    // Without a client nothing runs and onChanged is never called, so the requested change is
    // dropped silently.
    val c = client ?: return
    // onChanged goes to the runner rather than being called here.
    runner.run(
        { applyWorkoutOn(c, clubId, workout, on, fresh) },
        onChanged,
    )
}

private fun applyWorkoutHideChange(
    client: SyncClient?,
    runner: AdminRunner,
    onChanged: (ClubWorkoutItem) -> Unit,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem>,
    hide: Boolean,
) {
    // A null client makes this a no-op as well, and the runner is never started.
    val c = client ?: return
    runner.run(
        { applyWorkoutHidden(c, clubId, workout, hide, fresh) },
        onChanged,
    )
}

/** Saves the draft in reset mode. */
private fun resetEditMode(
    draft: WorkoutTemplate?,
    client: SyncClient?,
    runner: AdminRunner,
    pendingEdit: MutableState<Pair<WorkoutTemplate, ClubWorkoutEditMode>?>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem>,
    refreshes: MutableState<Int>,
) {
    // This differs from newEditMode only in the mode it passes. The draft is forwarded as given,
    // even when it is null.
    save(client, runner, pendingEdit, clubId, workout, fresh, refreshes, draft, ClubWorkoutEditMode.Reset)
}

/** Saves the draft as a new version. */
private fun newEditMode(
    draft: WorkoutTemplate?,
    client: SyncClient?,
    runner: AdminRunner,
    pendingEdit: MutableState<Pair<WorkoutTemplate, ClubWorkoutEditMode>?>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    fresh: MutableState<ClubWorkoutItem>,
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
