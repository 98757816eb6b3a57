package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import app.zenmerex.android.ui.shared.menuPageHead
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.SlidersHorizontal
import java.util.UUID

// Builds the rows of the workout admin list: the heading, the series
// placements, the add row, and the edit, on-its-own and hidden rows.
private fun LazyListScope.workoutAdminItems(
    placements: List<SeriesPlacement>,
    shown: ClubWorkoutItem,
    live: ClubLiveAdmin,
    clubName: String,
    pb5kSeconds: Int?,
    clubColour: String,
    schedule: ClubSchedule,
    shownSeries: List<app.zenmerex.android.sync.ClubSeriesItem>,
    editing: MutableState<ClubWorkoutItem?>,
    candidates: List<ClubWorkoutItem>,
    runner: AdminRunner,
    adding: MutableState<Boolean>,
    onEdit: ((ClubWorkoutItem) -> Unit)?,
    client: SyncClient,
    fresh: MutableState<ClubDetail?>,
    clubId: UUID,
    workout: ClubWorkoutItem,
    onChanged: (ClubWorkoutItem) -> Unit,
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
            placementRow(p, clubColour, schedule, shownSeries, editing)
        }
    }
    item(key = "add") {
        addCandidatesItem(candidates, runner, adding)
    }
    menuHeader(
        title = "In the club",
        key = "band-in-club",
    )
    // Grand prix workouts get no edit row, so the on-its-own row below takes the band's separator
    // in its place.
    if (!shown.isGrandPrix()) {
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
    bandedRow(key = "on-its-own", divider = shown.isGrandPrix()) {
        val on = shown.onItsOwn
        // The stored flag still picks the wording, but the switch itself reads on whenever there
        // are no placements.
        AdminToggleRow(
            "Open on its own",
            onItsOwnLine(placements.isNotEmpty(), on),
            on || placements.isEmpty(),
            !runner.busy && placements.isNotEmpty(),
            remember(client, runner, fresh, clubId, workout, onChanged) {
                { wanted -> onItsOwnChanged(client, runner, onChanged, clubId, workout, fresh, wanted) }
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
                { wanted -> hiddenChanged(client, runner, onChanged, clubId, workout, fresh, wanted) }
            },
        )
    }
    // Grand prix workouts skip the live admin section.
    if (!shown.isGrandPrix()) {
        clubLiveAdminSection(live)
    }
}
