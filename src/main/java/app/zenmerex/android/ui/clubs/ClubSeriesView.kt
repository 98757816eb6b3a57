/*
 * Draws one club series as a single lazy list: a header with the release-mode tag, title, date
 * subline and figure strip, then the series' workouts in position order, then the turning-up
 * board. The board data comes from SeriesBoardState, whose rows, settled flag and optional summary
 * decide what the header figures, the board detail and the empty board show. Pure helpers build
 * the text: the subline, figures, per-place overview and status, and the board detail. Each is a
 * plain function of its inputs and the given instant. Each workout row can ask its caller, through
 * onLoadOwnResult, for the viewer's result, which comes back in ownResults.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.BoardRow
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.InitialsAvatar
import app.zenmerex.android.ui.shared.LoadingRows
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.TagStyle
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.bandedRows
import app.zenmerex.android.ui.shared.color

import com.composables.icons.lucide.List as ListIcon
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TriangleAlert

import java.time.Instant
import java.util.UUID

/**
 * A club series: its header, its workouts, and the turning-up board.
 */
@Composable
fun ClubSeriesView(
    series: SeriesSummary,
    state: SeriesBoardState,
    modifier: Modifier = Modifier,
    workouts: List<ClubWorkoutItem> = emptyList(),
    ownResults: Map<UUID, LeaderEntry> = emptyMap(),
    clubName: String? = null,
    clubColour: String? = null,
    timeZone: String? = null,
    pb5kSeconds: Int? = null,
    now: Instant = Instant.now(),
    isAdmin: Boolean = false,
    onOpenWorkout: (ClubWorkoutItem) -> Unit = {},
    onLoadOwnResult: (UUID) -> Unit = {},
) {
    // Keyed on timeZone, so the schedule is only rebuilt when the zone changes, not on every
    // recomposition.
    val schedule = remember(timeZone) { ClubSchedule.of(timeZone) }
    // Prefer the board's own summary, falling back to the one passed in.
    val summary = state.series ?: series
    // Places are filtered and ordered by the id of the series passed in, even when the header
    // shows the board's own summary.
    val places = seriesPlaces(workouts, series.id, isAdmin, now)
    // May be null, and TurnoutRow then falls back to the primary text colour for filled pips.
    val brand = BrandColour.color(clubColour)

    LazyColumn(modifier = modifier.appBandedList()) {
        bandedPlainRow(key = "head", padded = false) {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                // The tag only appears when the summary carries a release mode.
                summary.releaseMode?.let { mode ->
                    AppTag(mode.label, kind = TagKind.Club(clubColour), style = TagStyle.Inline)
                }
                // The title comes from the chosen summary, so it follows the board's version once
                // the board has loaded one.
                AppText(summary.name, style = AppTheme.Typography.pageTitle)
                // Dates and opened-so-far on one neutral line.
                seriesSubline(summary, schedule)?.let { subline ->
                    AppText(
                        subline,
                        style = AppTheme.Typography.subheadline,
                        color = AppTheme.Palette.textSecondary,
                    )
                }
                // The board size is passed only when the board has settled without failing, so the
                // rank reads "of 12" against a loaded 12-row board and "Your place" otherwise.
                ClubFigureStrip(
                    seriesFigures(
                        summary,
                        boardSize = state.rows.size.takeIf { state.settled && state !is SeriesBoardState.Failed },
                    ),
                    Modifier.padding(top = AppTheme.Spacing.xs),
                )
            }
        }

        // The places in this series, by position.
        if (places.isNotEmpty()) {
            // In a sequence, the current workout is the furthest-positioned open place.
            val current = if (summary.releaseMode == ReleaseMode.Sequence) {
                // Among places whose state is Open or Always, the highest position wins. With
                // positions 1 to 3 open and 4 upcoming, the current place is 3. A missing position
                // counts as 0, and other release modes have no current place.
                places
                    .filter { entry(it, series.id)?.state.let { s -> s == ScheduleState.Open || s == ScheduleState.Always } }
                    .maxByOrNull { entry(it, series.id)?.position ?: 0 }?.id
            } else {
                null
            }

            // This band is only emitted when at least one visible place exists.
            bandHeader("The workouts", key = "band-places")
            places.forEachIndexed { index, place ->
                bandedRow(key = "place-${place.id}", first = index == 0) {
                    // Fetch your own result for this place when the list didn't carry one.
                    LaunchedEffect(place.id) {
                        // This runs when the row enters composition. It skips upcoming places, but
                        // a place with no entry still triggers a load, because a null entry is not
                        // upcoming.
                        if (place.myResult == null && entry(place, series.id)?.isUpcoming != true) {
                            onLoadOwnResult(place.id)
                        }
                    }
                    // The same current-place test drives both the highlight and the tone of the
                    // place's status fact.
                    ClubWorkoutOverviewRow(
                        template = place.asTemplate(),
                        overview = placeOverview(place, series.id, place.id == current, ownResults, now, schedule),
                        clubColour = clubColour,
                        pb5kSeconds = pb5kSeconds,
                        highlighted = place.id == current,
                        onOpen = { onOpenWorkout(place) },
                    )
                }
            }
        }

        val rows = state.rows
        // The detail is worked out from the summary's opened count first, falling back to the row
        // count.
        bandHeader("Turning up", detail = boardDetail(summary, state), key = "band-turning-up")
        if (rows.isNotEmpty()) {
            // The row's position, found by identity, is part of the key, so two rows sharing a
            // rank and name still get distinct keys.
            bandedRows(items = rows, key = { row -> "${row.rank}-${row.name}-${rows.indexOfFirst { it === row }}" }, divider = {}, first = true) { row ->
                TurnoutRow(row = row, brand = brand)
            }
        } else {
            // On an empty board, failure wins over settled. Until the state settles, placeholder
            // loading rows are shown.
            bandedPlainRow(key = "board-empty", padded = false) {
                when {
                    state is SeriesBoardState.Failed -> EmptyStateView(
                        icon = Lucide.TriangleAlert,
                        title = "Couldn't load the board.",
                        forList = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The board settled without error but holds no rows.
                    state.settled -> EmptyStateView(
                        icon = Lucide.ListIcon,
                        title = "Nobody has finished one yet.",
                        forList = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    else -> LoadingRows()
                }
            }
        }

    }
}

// ---- Header maths ----

/** The series' date range and how many places are out, on one line; null when neither is known. */
fun seriesSubline(summary: SeriesSummary, schedule: ClubSchedule): String? {
    // The schedule's formatted range is preferred, and the summary's own window text is used only
    // when the schedule gives none.
    val parts = mutableListOf<String>()
    (schedule.range(summary.opensAt, summary.closesAt) ?: summary.window)?.let { parts.add(it) }
    val opened = summary.openedCount
    val total = summary.placeCount
    // The count needs both numbers and a positive total; opened 3 of 10 gives "3 of 10 out". The
    // parts are joined with " · ", and the result is null when neither part exists.
    if (opened != null && total != null && total > 0) parts.add("$opened of $total out")
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

/**
 * Your progress through the series, your place on the board when ranked,
 * and the club's average, which is always the last figure.
 */
fun seriesFigures(summary: SeriesSummary, boardSize: Int?): List<ClubFigure> = buildList {
    val place = summary.myRank
    val met = summary.doneSoFar
    val opened = summary.openedCount
    // Progress is measured against the workouts opened so far when both counts are known. With 2
    // met and 5 opened it shows "2" with the tail " of 5"; otherwise it falls back to done out of
    // the whole workout count.
    if (met != null && opened != null) {
        // Counted against the workouts opened so far.
        add(ClubFigure("$met", "You, so far", tail = " of $opened"))
    } else {
        add(ClubFigure("${summary.done}", "You have done", tail = " of ${summary.workoutCount}"))
    }
    if (place != null) {
        // The label becomes "of 12" when a settled board size is given, or "Your place" when it is
        // not. Without a rank this figure is left out.
        add(ClubFigure(place.ordinal(), boardSize?.let { "of $it" } ?: "Your place"))
    }
    // Added unconditionally after the others, so the club average is always the final figure.
    add(ClubFigure(CompletionDisplay.percent(summary.clubAverage), "Club"))
}

// ---- One place ----

/**
 * A place in the series, worded as a place: what it is, when it turns (or
 * turned) up, and whether you've done it.
 */
fun placeOverview(
    w: ClubWorkoutItem,
    seriesId: UUID,
    isCurrent: Boolean,
    ownResults: Map<UUID, LeaderEntry>?,
    now: Instant,
    schedule: ClubSchedule,
): ClubOverview {
    // Both the status and the result rely on this entry, which is null when the workout has no
    // entry for this series.
    val e = entry(w, seriesId)
    val facts = buildList {
        placeStatus(w, e, isCurrent, now, schedule)?.let(::add)
        // Results are never shown for upcoming places. The status fact, when present, always comes
        // before the result fact.
        if (e?.isUpcoming != true) {
            val mine = w.myResult
            // A result carried on the list item wins only if it is done and non-empty; an item
            // result that is not done hides the fact rather than falling back. With no item
            // result, the separately loaded entry in ownResults is used, and "25:30" becomes "You
            // ✓ 25:30".
            val result = if (mine != null) {
                mine.valueStr?.takeIf { mine.done && it.isNotEmpty() }
            } else {
                ownResults?.get(w.id)?.valueStr
            }
            if (result != null) {
                add(ClubOverview.Fact("You ✓ $result", tone = ClubOverview.Tone.Done))
            }
        }
    }
    // The row counts as upcoming only when the entry says so; a missing entry gives no position
    // and is not upcoming.
    return ClubOverview(
        position = e?.position,
        upcoming = e?.isUpcoming == true,
        grandPrixLine = w.grandPrixLine,
        facts = facts,
    )
}

/** Whether the place is open, closed or where it stands in relation to now. */
private fun placeStatus(
    w: ClubWorkoutItem,
    e: ClubSeriesEntry?,
    isCurrent: Boolean,
    now: Instant,
    schedule: ClubSchedule,
): ClubOverview.Fact? = when (e?.state) {
    // Without an entry, only an unavailable workout gets a status.
    null -> if (!w.available) ClubOverview.Fact("Not open") else null
    ScheduleState.Closed -> ClubOverview.Fact("Closed")
    // An upcoming place with no opening time gets no status.
    ScheduleState.Upcoming -> e.opensAt?.let { ClubOverview.Fact("Opens ${schedule.moment(it, now, false)}") }
    // The tone order is: closing today gives Soon, even for the current place, then Current, then
    // Muted. With no closing time, Always reads "Open" and Open shows nothing.
    ScheduleState.Open, ScheduleState.Always -> e.closesAt?.let {
        ClubOverview.Fact(
            "Until ${schedule.moment(it, now, false)}",
            tone = when {
                e.closesToday(now, schedule) -> ClubOverview.Tone.Soon
                isCurrent -> ClubOverview.Tone.Current
                else -> ClubOverview.Tone.Muted
            },
        )
    } ?: if (e.state == ScheduleState.Always) ClubOverview.Fact("Open") else null
}

// ---- Turning up ----

/** "of the 10 out so far" / "of the 10 out" / the row count. */
private fun boardDetail(summary: SeriesSummary, state: SeriesBoardState): String? {
    val rows = state.rows
    val opened = summary.openedCount
    return when {
        opened != null && opened > 0 -> {
            // " so far" is added while the series still has a current or next workout, so 10
            // opened with a next one gives "of the 10 out so far".
            val so = if (summary.currentWorkoutIds.isEmpty() && summary.nextWorkoutId == null) "" else " so far"
            "of the $opened out$so"
        }
        // Reached only when the opened count is unknown or zero; an empty board then has no
        // detail.
        rows.isNotEmpty() -> "${rows.size}"
        else -> null
    }
}

/**
 * One person on the board: rank, avatar, name and note, a pip per shown
 * workout when there are few of them, and the done/of fraction.
 */
@Composable
private fun TurnoutRow(row: BoardRow, brand: Color?) {
    // Your own row is marked in words as well as weight.
    val name = if (row.isMe) "${row.name} · you" else row.name
    // Children are merged, then their semantics are replaced, so a screen reader hears one phrase
    // such as "3, <name> · you, 4 of 6" instead of each text and pip separately.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm)
            .semantics(mergeDescendants = true) {}
            .clearAndSetSemantics {
                contentDescription = "${row.rank}, $name, ${row.shownDone} of ${row.shownOf}"
            },
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabular figures and a minimum width keep ranks of different digit counts lined up in one
        // column.
        AppText(
            row.rank.toString(),
            modifier = Modifier.widthIn(min = AppTheme.Control.clubPlaceColumn),
            style = AppTheme.Typography.subheadline.copy(
                fontWeight = FontWeight.Bold,
                fontFeatureSettings = "tnum",
            ),
            color = AppTheme.Palette.textTertiary,
        )
        InitialsAvatar(row.name, color = AppTheme.Palette.textSecondary)

        // Weight 1 lets the name column take the leftover width, pushing the pips and fraction to
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                name,
                style = AppTheme.Typography.subheadline.copy(
                    fontWeight = if (row.isMe) FontWeight.Bold else FontWeight.Medium,
                ),
            )
            // The caption line only exists when the row has a note.
            row.note?.let {
                AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textTertiary)
            }
        }

        // A pip per workout, only when there are few enough to scan.
        if (row.shownOf in 1..8) {
            // Top-aligned rather than the Row default of centred.
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.tight), verticalAlignment = Alignment.Top) {
                // Pips are drawn only for 1 to 8 workouts; zero or more than eight shows just the
                // fraction.
                val fill = brand ?: AppTheme.Palette.textPrimary
                val track = AppTheme.Palette.track
                // Index i is filled while it is below shownDone, so 3 done of 5 gives three filled
                // pips and two track pips. A done count above shownOf fills them all.
                repeat(row.shownOf) { i ->
                    Box(
                        Modifier
                            .size(width = AppTheme.Control.turnoutPipWidth, height = AppTheme.Control.turnoutPipHeight)
                            .clip(RoundedCornerShape(AppTheme.Spacing.tight))
                            .background(if (i < row.shownDone) fill else track),
                    )
                }
            }
        }
        // Kept on one unwrapped line so the fraction never breaks under a long name.
        AppText(
            "${row.shownDone}/${row.shownOf}",
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"),
            maxLines = 1,
            softWrap = false,
        )
    }
}

// ---- Places ----

/** The workouts placed in this series that the viewer may see, by position. */
fun seriesPlaces(all: List<ClubWorkoutItem>, seriesId: UUID, isAdmin: Boolean, now: Instant): List<ClubWorkoutItem> =
    all.filter { entry(it, seriesId) != null }
        .filter { isAdmin || it.isOpenForMembers(seriesId, now) }
        .sortedBy { entry(it, seriesId)?.position ?: Int.MAX_VALUE }
