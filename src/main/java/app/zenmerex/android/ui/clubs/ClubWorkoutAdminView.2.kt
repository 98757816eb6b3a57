package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow

@Composable
fun ClubWorkoutsAdminList(
    workouts: List<ClubWorkoutItem>,
    clubName: String,
    clubColour: String?,
    onOpen: (ClubWorkoutItem) -> Unit,
    onNewWorkout: () -> Unit,
) {
    LazyColumn {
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
    val archivedOnly = names.isEmpty() && !w.isInNoSeries()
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
                        "Hidden from members · ${overview.belowBar?.text ?: ""}",
                        ClubOverview.Tone.Muted,
                    ),
            )
    }
    return overview
}
