/*
 * Builds the club detail screen's lazy list from one snapshot of club state: a band for each
 * series, an always-open band, and admin-only rows for removed workouts, posting and copying
 * templates. Each section first filters the workouts, then derives a ClubOverview per row through
 * seriesOverview or alwaysOpenOverview, which both call baseOverview and status, and finally emits
 * a WorkoutRow. The same now instant, schedule formatter and isAdmin flag drive every filter and
 * label, so all rows in one build agree on what is open and when it closes. User actions are
 * forwarded to actions or onRemove and never change this object, so a changed list needs a new
 * page built from fresh state.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.withStyle

import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow

import java.util.UUID

/**
 * Builds the sections and rows of the club detail list.
 */
internal class ClubDetailPage(
    val club: ClubSummary,
    val state: ClubDetailState,
    val actions: ClubDetailActions,
    val pb5kSeconds: Int?,
    val ownResults: Map<UUID, LeaderEntry>?,
    val now: java.time.Instant,
    val schedule: ClubSchedule,
    val name: String,
    val colour: String?,
    val isAdmin: Boolean,
    /** Removes a workout from the board (admin). */
    val onRemove: (ClubWorkoutItem) -> Unit,
    /** Recently removed workouts, offered to admins with an Undo. */
    val removed: List<ClubWorkoutItem> = emptyList(),
) {
    /**
     * Fixed when the page is built; every lookup by id below searches this list, so a workout
     * missing from it cannot appear as a row or as a next-session title.
     */
    val workouts: List<ClubWorkoutItem> = state.workouts

    fun LazyListScope.seriesSection(s: SeriesSummary) {
        // Rows keep the order of currentWorkoutIds, and ids with no matching workout are dropped
        // without notice.
        val rows = s.currentWorkoutIds
            .mapNotNull { id -> workouts.firstOrNull { it.id == id } }
            // Admins see every session; members only those open to them.
            .filter { isAdmin || it.isOpenForMembers(s.id, now) }
        // Across the group the deadline is usually one shared moment: hoist it
        // once rather than repeat it on every row.
        val shared = sharedClosing(rows, s.id)
        // Null unless the series releases in sequence, so no row is highlighted otherwise.
        val current = currentId(s, rows)

        bandHeader(s.name, seriesDetail(s, shared), "band-series-${s.id}")
        rows.forEachIndexed { index, w ->
            bandedRow(
                "series-${s.id}-${w.id}",
                first = index == 0,
            ) {
                WorkoutRow(w, s.id,
                    overview = seriesOverview(w, s, shared, isCurrent = w.id == current),
                    highlighted = w.id == current)
            }
        }
        // The series link row is always added, even when no session is visible, and it then
        // becomes the band's first row.
        bandedRow("series-link-${s.id}", first = rows.isEmpty()) {
            SeriesLinkRow(s)
        }
    }

    /** Band caption: aggregate completion and, when the group shares one,
     *  the closing moment. */
    fun seriesDetail(s: SeriesSummary, sharedClosing: java.time.Instant?): String {
        // The parts are joined with " · ". For example, doneSoFar 3 and openedCount 5 with a
        // current or upcoming session give "3 of 5 so far · until …", while a finished series
        // gives just "3 of 5".
        val detail = mutableListOf<String>()
        val done = s.doneSoFar
        val opened = s.openedCount
        // When opened is null or zero, the caption falls back to the series-wide done and
        // workoutCount totals.
        if (done != null && opened != null && opened > 0) {
            val suffix =
                if (s.currentWorkoutIds.isEmpty() && s.nextWorkoutId == null) "" else " so far"
            detail += "$done of $opened$suffix"
        } else {
            detail += "${s.done} of ${s.workoutCount}"
        }
        sharedClosing?.let { detail += "until ${schedule.moment(it, now, compact = false)}" }
        return detail.joinToString(" · ")
    }

    /** What the caption may hoist: a single deadline the whole group shares. */
    fun sharedClosing(rows: List<ClubWorkoutItem>, seriesId: UUID): java.time.Instant? {
        // With one row or none there is nothing to hoist, and if the first row has no closing time
        // the group has no shared one either.
        if (rows.size <= 1) return null
        val first = entry(rows.first(), seriesId)?.closesAt ?: return null
        // Only the calendar day is compared, so rows closing at different hours on the same day
        // still count as shared, and the caption shows the first row's instant.
        return first.takeIf { f ->
            rows.all { w ->
                val closes = entry(w, seriesId)?.closesAt
                closes != null && schedule.sameDay(closes, f)
            }
        }
    }

    /** In a sequence series the row with the highest position is current. */
    fun currentId(s: SeriesSummary, rows: List<ClubWorkoutItem>): UUID? {
        if (s.releaseMode != ReleaseMode.Sequence) return null
        val first = rows.firstOrNull() ?: return null
        // Because the comparison is strict, ties keep the earlier row, and a missing position
        // counts as 0. For example, positions 2, 5, 5 pick the second row.
        return rows.drop(1)
            .fold(first) { best, w ->
                if ((entry(w, s.id)?.position ?: 0) > (entry(best, s.id)?.position ?: 0)) w
                else best
            }
            .id
    }

    /** A placement's completion replaces the row's own; sequence series
     *  also show the session's position. */
    fun seriesOverview(
        w: ClubWorkoutItem,
        s: SeriesSummary,
        sharedClosing: java.time.Instant?,
        isCurrent: Boolean,
    ): ClubOverview {
        val series = entry(w, s.id)
        val base = baseOverview(w, series, sharedClosing, isCurrent)
        val placement = w.placement(s.id)
        // The placement's percent replaces the workout's own percent only when it is non-null;
        // otherwise the base overview is kept.
        val completion = placement?.donePercent
            ?.let { base.copy(completion = CompletionDisplay.percent(it)) }
            ?: base
        val position = series?.position
        return if (s.releaseMode == ReleaseMode.Sequence && position != null) {
            // The entry's placeCount wins over the series one, so position 3 with count 8 shows "3
            // / 8", and with no count at all shows just "3".
            val count = series?.placeCount ?: s.placeCount
            completion.copy(detail = count?.let { "$position / $it" } ?: "$position")
        } else completion
    }

    @Composable
    fun SeriesLinkRow(s: SeriesSummary) {
        // The whole row is one button that opens the series and carries a single accessibility
        // label.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(role = Role.Button) { actions.openSeries(s) }
                .heightIn(min = AppTheme.Control.actionRowHeight)
                .padding(
                    horizontal = AppTheme.Spacing.md,
                    vertical = AppTheme.Spacing.xs,
                )
                .semantics {
                    contentDescription = "Series ${s.name}"
                },
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val secondary = AppTheme.Palette.textSecondary
            val primary = AppTheme.Palette.textPrimary
            val caption = AppTheme.Typography.subheadline
            // Only admins are shown the next session's title; members get its opening day.
            val nextTitle = if (isAdmin)
                // Null when the next workout id is unset or not found in the list, which falls
                // through to the opening-day text.
                workouts.firstOrNull { it.id == s.nextWorkoutId }?.title else null
            val text = AnnotatedString.Builder().apply {
                val opens = s.nextOpensAt
                // There are three cases, checked in order: a titled next session with its opening
                // day, an opening day alone, or the series window. The window uses the range of
                // opensAt and closesAt when schedule.range returns one, then s.window, then an
                // empty string.
                when {
                    opens != null && nextTitle != null -> {
                        append("Next: ")
                        withStyle(SpanStyle(
                            color = primary,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)) {
                            append(nextTitle)
                        }
                        append(" opens ${schedule.day(opens)}")
                    }
                    opens != null -> append("Next opens ${schedule.day(opens)}")
                    else -> append(schedule.range(s.opensAt, s.closesAt) ?: s.window.orEmpty())
                }
            }.toAnnotatedString()
            BasicText(
                text, modifier = Modifier.weight(1f),
                style = caption.copy(color = secondary))
            AppText(
                text = "Series",
                style = caption.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
                color = primary,
            )
            NavigationChevron()
        }
    }

    /** Whether sync carries a schedule state for any of the club's workouts. */
    val serverSendsSchedule: Boolean get() = workouts.any { it.stateRaw != null }

    /** Club workouts that are always open or open now. Without server state,
     *  admins see every workout and members only the available ones. */
    fun getAlwaysOpen(): List<ClubWorkoutItem> =
        if (!serverSendsSchedule) {
            if (isAdmin) workouts else workouts.filter { it.available }
        } else {
            workouts.filter { w ->
                // No-series workouts use their club-wide entry; others the user's own.
                val e = if (w.isInNoSeries) entry(w, null) else w.ownEntry(now)
                // A missing entry or state counts as not open, so the workout is left out.
                when (e?.state) {
                    ScheduleState.Always, ScheduleState.Open -> true
                    else -> false
                }
            }
        }

    fun LazyListScope.alwaysOpenSection(myTemplates: List<WorkoutTemplate>) {
        val ungated = getAlwaysOpen()
        // For a member whose club has series but nothing always open, no header is added. If the
        // state is settled, no row is added either, so the band disappears entirely.
        if (ungated.isNotEmpty() || isAdmin || state.series.isEmpty()) {
            val detail = ungated.takeIf { it.isNotEmpty() }
                ?.let { "${it.size} club workout${if (it.size == 1) "" else "s"}" }
            bandHeader(
                if (serverSendsSchedule) "Always open" else "Club workouts",
                detail,
                "band-always",
            )
        }
        // A settled state with series shows nothing here, because the series bands carry the
        // content. An unsettled state shows the loading card whether or not series exist.
        if (ungated.isEmpty()) {
            if (state.settled) {
                if (state.series.isEmpty()) {
                    bandedPlainRow("always-empty", first = false) {
                        EmptyStateCard(
                            "No club workouts yet",
                            "Always-open work lands here as members post it.")
                    }
                }
            } else {
                bandedPlainRow("always-loading", first = false) {
                    EmptyStateCard("Loading club workouts…",
                        "The first page is arriving.")
                }
            }
        }
        ungated.forEachIndexed { index, w ->
            bandedRow("always-${w.id}", first = index == 0) {
                WorkoutRow(w, seriesId = null,
                    overview = alwaysOpenOverview(w), highlighted = false)
            }
        }
        // The first flags chain through the sections: the first removed row leads the band only
        // when no open workouts precede it, and the post row leads only when neither list has
        // rows.
        if (isAdmin) {
            // Removed workouts stay visible to admins with an Undo.
            removed.forEachIndexed { index, w ->
                bandedRow("removed-${w.id}",
                    first = ungated.isEmpty() && index == 0,
                ) {
                    RemovedRow(w)
                }
            }
            bandedRow("post-new",
                first = ungated.isEmpty() && removed.isEmpty(),
            ) {
                ActionRow("Post a new session", enabled = !actions.busy,
                    onClick = actions::postNewSession) { NavigationChevron() }
            }
            // The copy row is added only when the admin has templates, and it never leads the
            // band, since the post row always comes before it.
            if (myTemplates.isNotEmpty()) {
                bandedRow("copy-mine") {
                    CopyMenu(myTemplates)
                }
            }
        }
    }

    /** Overview for an always-open row: the user's own entry, else the
     *  club-wide one. */
    fun alwaysOpenOverview(w: ClubWorkoutItem): ClubOverview =
        baseOverview(w, w.ownEntry(now) ?: entry(w, null), null, isCurrent = false)

    /** The overview every browsing row shares; [status] adds the one line
     *  of schedule state it may carry. */
    fun baseOverview(
        w: ClubWorkoutItem,
        entry: ClubSeriesEntry?,
        sharedClosing: java.time.Instant?,
        isCurrent: Boolean,
    ): ClubOverview {
        // For a workout with no series, the caller passes the club-wide entry to status only when
        // the user has no own entry.
        val my = w.myResult
        val legacy = ownResults?.get(w.id)
        // A locally kept result only counts when sync has none.
        val mine = my?.valueStr?.takeIf { it.isNotEmpty() }
            ?: legacy?.valueStr?.takeIf { my == null && it.isNotEmpty() }
        val status = status(w, entry, sharedClosing, isCurrent)
        // The verdict follows a precedence order: a schedule status wins, then "not rowed yet"
        // when no result exists anywhere, then "done". A synced result that is not done yields no
        // verdict.
        val verdict = when {
            status != null -> listOf(status)
            my == null && legacy == null ->
                listOf(ClubOverview.Fact("not rowed yet"))
            my?.done == true || (my == null && legacy != null) ->
                listOf(ClubOverview.Fact("done", ClubOverview.Tone.Done))
            else -> emptyList()
        }
        return ClubOverview(
            trailing = mine
                ?.let { ClubOverview.Fact("You · $it", ClubOverview.Tone.Done) },
            completion = w.donePercent?.let(CompletionDisplay::percent),
            facts = verdict,
            annotation = w.grandPrixLine,
        )
    }

    /** The one line of schedule state a row may carry, or null.
     *
     *  An open session whose closing matches the group's shared closing prints
     *  nothing, since the band caption already says when it closes. */
    fun status(
        w: ClubWorkoutItem,
        entry: ClubSeriesEntry?,
        sharedClosing: java.time.Instant?,
        isCurrent: Boolean,
    ): ClubOverview.Fact? {
        val closes = entry?.closesAt
        // A closed entry, or one without a closing time, shows no deadline. The workout's own
        // window is used only when there is no state at all and the workout is not available,
        // giving for example "opens <window>", or "not open" without a window.
        if (closes == null || entry == null || entry.state == ScheduleState.Closed)
            return if (entry?.state == null && !w.available)
                // No schedule state: fall back to the workout's own window.
                ClubOverview.Fact(w.window?.let { "opens $it" } ?: "not open")
            else null
        // One shared deadline is already shown by the group header.
        if (sharedClosing != null && schedule.sameDay(sharedClosing, closes)) return null
        // The tone follows a priority: closing today beats being the current session, which beats
        // the muted default.
        val soon = entry.closesToday(now, schedule)
        return ClubOverview.Fact(
            label = "until ${schedule.moment(closes, now, compact = false)}",
            tone = when { soon -> ClubOverview.Tone.Soon; isCurrent -> ClubOverview.Tone.Current; else -> ClubOverview.Tone.Muted },
        )
    }

    @Composable
    fun WorkoutRow(
        w: ClubWorkoutItem,
        seriesId: UUID?,
        overview: ClubOverview,
        highlighted: Boolean,
    ) {
        // Fetch this rower's own result for the row.
        LaunchedEffect(w.id) { actions.loadOwnResult(w.id) }
        ClubWorkoutOverviewRow(
            template = w.asTemplate(),
            overview = overview,
            clubColour = colour,
            pb5kSeconds = pb5kSeconds,
            highlighted = highlighted,
            onOpen = { actions.openWorkout(w, seriesId) },
            onRemove = if (offersRemoval(isAdmin, seriesId)) {
                { onRemove(w) }
            } else null,
            removeDescription = "Remove",
        )
    }

    /** A removed workout: muted title with an Undo button (admin). */
    @Composable
    fun RemovedRow(w: ClubWorkoutItem) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = AppTheme.Control.actionRowHeight)
                .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                removedLine(w.title),
                modifier = Modifier.weight(1f),
                style = AppTheme.Typography.subheadline,
                color = AppTheme.Palette.inkMuted,
            )
            // Disabled while actions.busy is set, which matches the post and copy rows.
            AppButton(
                title = "Undo",
                onClick = { actions.restoreWorkout(w) },
                variant = ButtonVariant.Ghost,
                size = ButtonSize.Small,
                enabled = !actions.busy,
                modifier = Modifier.semantics {
                    contentDescription = "Undo removing ${w.title}"
                },
            )
        }
    }

    /** Action row with a dropdown of the admin's own templates to copy into
     *  the club. */
    @Composable
    fun CopyMenu(myTemplates: List<WorkoutTemplate>) {
        // The menu state is remembered per composition of this row, so it resets if the row leaves
        // the list.
        var open by remember { mutableStateOf(false) }
        Box {
            ActionRow("Copy one of mine into the club",
                enabled = !actions.busy, onClick = { open = true }) { NavigationChevron() }
            AppDropdownMenu(open, onDismissRequest = { open = false }) {
                myTemplates.forEach { template ->
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .clickable(role = Role.Button) {
                                // The menu closes before the copy is requested, so it does not
                                // stay open while the action runs.
                                open = false
                                actions.copyTemplate(template)
                            }
                            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
                    ) {
                        AppText(template.title, color = AppTheme.Palette.textPrimary)
                    }
                }
            }
        }
    }
}
