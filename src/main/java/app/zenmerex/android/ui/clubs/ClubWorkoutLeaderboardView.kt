/*
 * Builds a scrollable club workout leaderboard screen from a workout card and a leaderboard state.
 * The board from `markedBoard` feeds the header's count, the band's result count and the rows, so
 * all three agree. The header shows the title, an optional club name and a caption built by
 * `metaLine`. The body picks between an empty state, loading rows and one `LeaderRowView` per
 * entry.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.library.LeaderRowView
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.LoadingRows
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appSectionBody
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trophy

/**
 * The club workout board. The member's own result lands ranked in its place
 * via `markedBoard`.
 */
@Composable
fun ClubWorkoutLeaderboardView(
    workout: ClubWorkoutItem,
    state: LeaderboardState,
    modifier: Modifier = Modifier,
    clubName: String? = null,
    memberCount: Int? = null,
    /** The viewing member's 5K time in seconds, passed on to the leader rows. */
    pb5kSeconds: Int? = null,
) {
    // Computed once per composition and reused below, so the header, band and rows never disagree
    // on size.
    val board = markedBoard(state.board, workout.myResult?.rank)

    Column(
        modifier = modifier.fillMaxWidth().appGround().verticalScroll(rememberScrollState()),
    ) {
        // Header — the workout identity + what it counts and scores as.
        Header(workout = workout, boardCount = board.size, clubName = clubName, memberCount = memberCount)

        // Meta is blank for an empty board; only a count of exactly one drops the plural, e.g. 1
        // gives "1 result" and 3 gives "3 results".
        SectionBand(
            label = "Leaderboard",
            meta = if (board.isEmpty()) "" else "${board.size} result${if (board.size == 1) "" else "s"}",
        )
        Column(modifier = Modifier.fillMaxWidth().appSectionBody()) {
            when {
                // An empty board has two meanings: once `state.settled` is true nobody has a
                // result, otherwise data may still be arriving and placeholders are shown.
                board.isEmpty() -> if (state.settled) {
                    EmptyStateView(
                        icon = Lucide.Trophy,
                        title = "Nobody has rowed it yet.",
                        description = "The first result opens the board.",
                        modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.md),
                    )
                } else {
                    LoadingRows()
                }
                else -> board.forEachIndexed { index, entry ->
                    if (index > 0) HairlineDivider()
                    // A hairline is drawn before every row but the first, so n rows get n−1
                    // dividers.
                    LeaderRowView(
                        entry = entry,
                        pb5kSeconds = pb5kSeconds,
                    )
                }
            }
        }
    }
}

@Composable
private fun Header(
    workout: ClubWorkoutItem,
    boardCount: Int,
    clubName: String?,
    memberCount: Int?,
) {
    Column(
        modifier = Modifier.fillMaxWidth().appSectionBody().padding(vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        AppText(
            text = workout.title,
            style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Bold),
        )
        // Only null hides this line; an empty name still takes a text slot.
        if (clubName != null) {
            AppText(
                text = clubName,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.textSecondary,
            )
        }
        AppText(
            text = metaLine(workout, boardCount, memberCount),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary,
        )
    }
}

/** "counting rule · scoring rule · how many have rowed it" — from the card fields the board carries. */
fun metaLine(workout: ClubWorkoutItem, boardCount: Int, memberCount: Int?): String {
    // Collecting parts first means missing rules leave no stray " · " separators.
    val parts = mutableListOf<String>()
    if (workout.countingRule.isNotEmpty()) parts += workout.countingRule
    if (workout.scoringRule.isNotEmpty()) parts += workout.scoringRule
    // The card's own done count wins; the board size is used only when it is null.
    val done = workout.doneCount ?: boardCount
    // A positive member count always adds a line, even "0 of 12 have rowed it"; without one, a
    // zero count adds nothing and 1 reads "1 has rowed it".
    if (memberCount != null && memberCount > 0) {
        parts += "$done of $memberCount have rowed it"
    } else if (done > 0) {
        parts += if (done == 1) "1 has rowed it" else "$done have rowed it"
    }
    // With no rules and no count, the result is an empty string.
    return parts.joinToString(" · ")
}
