package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.color

import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lucide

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
    val already = if (n == 1) "result" else "results"
    return "${edit.whatChanged}\n\n" +
        "The $n $already already on the board stay there, and they were set against the old version " +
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
