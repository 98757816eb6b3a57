package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import app.zenmerex.android.domain.AttemptDelta
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutScoring
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.estimateLabel
import app.zenmerex.android.domain.planCountLabel
import app.zenmerex.android.domain.summaryString
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.MyResult
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.library.LeaderGap
import app.zenmerex.android.ui.library.LeaderRowView
import app.zenmerex.android.ui.live.EffortStepperRow
import app.zenmerex.android.ui.live.LiveEventLinks
import app.zenmerex.android.ui.live.LiveEventRow
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AttemptsState
import app.zenmerex.android.ui.shared.BarTimeScale
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ClubPicture
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.HairlineDivider
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.TagStyle
import app.zenmerex.android.ui.shared.WorkoutPlanTable
import app.zenmerex.android.ui.shared.WorkoutTitleLine
import app.zenmerex.android.ui.shared.YourAttemptsSection
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appInset
import app.zenmerex.android.ui.shared.appListBand
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.buttonLabelStyle
import app.zenmerex.android.ui.shared.color
import com.composables.icons.lucide.CircleAlert
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Trophy

import java.time.Instant
import java.util.UUID

/**
 * The destination behind one club workout or race: the club and title
 * block, the headline figures, the start action, the series neighbours,
 * the board, the plan and your attempts. The race-only pieces key off
 * [ClubWorkoutItem.isGrandPrix].
 */
@Composable
fun ClubWorkoutView(
    clubId: UUID,
    workout: ClubWorkoutItem,
    board: LeaderboardState,
    attempts: AttemptsState,
    modifier: Modifier = Modifier,
    clubName: String? = null,
    clubColour: String? = null,
    clubHasImage: Boolean = false,
    memberCount: Int? = null,
    /** Baseline for the time estimate; null when the rower has no 5k. */
    pb5kSeconds: Int? = null,
    onOpenBoard: () -> Unit = {},
    /** The series this view is scoped to; its id overrides the workout's default series. */
    series: SeriesSummary? = null,
    /** The club's workouts — the source of the series neighbours. */
    seriesWorkouts: List<ClubWorkoutItem> = emptyList(),
    /** Admins also see neighbours that are not open for members. */
    isAdmin: Boolean = false,
    /** The signed-in display name — names your own board row. */
    myName: String? = null,
    /** False when the screen already shows the club, which skips the club line. */
    showsClub: Boolean = true,
    /** Your result per workout, keyed by workout id — read by the neighbour lines. */
    ownResults: Map<UUID, LeaderEntry> = emptyMap(),
    /** The club's time zone, used when the workout carries none. */
    timeZone: String? = null,
    now: Instant = Instant.now(),
    /** The club's nominated erg; resolved through [ClubErgs] when null. */
    clubErgType: ErgType? = null,
    /** The ergometer currently set up — null when none is connected. */
    currentErg: ErgType? = null,
    /** Starts the workout with the chosen [EffortAdjustment]; null hides the button. */
    onStart: ((WorkoutTemplate, EffortAdjustment?) -> Unit)? = null,
    /** Open another workout of the same series. */
    onOpenNeighbour: (ClubWorkoutItem) -> Unit = {},
    /** Fetch a neighbour's own result; not called for upcoming neighbours. */
    onLoadOwnResult: (UUID) -> Unit = {},
    liveLinks: LiveEventLinks? = null,
    onWatchLive: (String) -> Unit = {},
) {
    val workoutTemplate = workout.asTemplate()
    // The workout's own zone wins over the club's; the schedule is rebuilt only when either zone
    // changes.
    val clubSchedule = remember(timeZone, workout.timeZone) {
        ClubSchedule.of(clubId, workout.timeZone ?: timeZone)
    }
    // Per-workout effort ratio; keyed so it never carries across workouts.
    var effortRatio by remember(workout.id) { mutableStateOf(1.0) }
    // Display copy of the plan at the chosen effort; it feeds the estimate, the interval bar and
    // the plan table.
    val targetTemplate = EffortAdjustment(effortRatio).apply(workoutTemplate, pb5kSeconds)
    val rows = board.board
    // The scoped series when present, else the workout's own default series.
    val effectiveSeriesId = series?.id ?: workout.defaultSeriesId
    // Resolution order: the entry in the effective series, then ownEntry(now), then the entry with
    // no series; null only when all three are missing.
    val ownEntry =
        workout.entry(effectiveSeriesId) ?: workout.ownEntry(now) ?: workout.entry(null)
    // An explicit erg wins; ClubErgs is consulted only when none was passed.
    val clubErg = clubErgType ?: ClubErgs.erg(clubId)
    // The scoped series placement's percent when present, else the workout's.
    val seriesDonePercent = effectiveSeriesId?.let {
        workout.placement(it)?.donePercent
    } ?: workout.donePercent
    val isRace = workout.isGrandPrix
    // An upcoming entry blocks starting; with no entry the workout does not count as upcoming.
    val upcoming = ownEntry != null && ownEntry.isUpcoming
    // Races never start from here; they link out to the game's board instead.
    val canStart = !isRace && workout.available && !upcoming
    val brand = BrandColour.color(clubColour)
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = modifier.fillMaxWidth().appGround().verticalScroll(rememberScrollState()),
    ) {
        // Club + title block.
        Column(
            modifier = Modifier.fillMaxWidth().appSectionBody().padding(vertical = AppTheme.Spacing.micro),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            if (showsClub && clubName != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ClubPicture(
                        clubId,
                        clubName,
                        clubColour,
                        clubHasImage,
                        AppTheme.ControlHeight.md,
                    )
                    AppText(
                        text = clubName,
                        modifier = Modifier.weight(1f),
                        style = AppTheme.Typography.subheadline.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
            // The series tag: "{series} · workout N of M" when the position is known.
            seriesTag(series, workout, ownEntry, effectiveSeriesId)?.let { tag ->
                AppTag(tag, kind = TagKind.Club(clubColour), style = TagStyle.Inline)
            }
            WorkoutTitleLine(
                title = workout.title,
                estimate = if (isRace) null else targetTemplate.estimateLabel(pb5kSeconds),
            )
            // Races show the game lines instead of the interval bar; a workout with no blocks
            // shows neither.
            if (isRace) {
                // The race turnout appears only when no completion percent is known, as in the
                // meta line.
                val turnout = clubWorkoutTurnout(workout.doneCount, memberCount)
                RaceLines(workout, turnout.takeIf { seriesDonePercent == null })
            } else if (workoutTemplate.blocks.isNotEmpty()) {
                // The interval plan: the proportional bar plus its time scale.
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                    IntervalBarView(template = targetTemplate, pb5kSeconds = pb5kSeconds)
                    BarTimeScale(template = targetTemplate, pb5kSeconds = pb5kSeconds)
                }
            }
            if (!isRace) {
                AppText(
                    text = clubWorkoutMetaLine(
                        workout, memberCount, pb5kSeconds, donePercent = seriesDonePercent,
                    ),
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textSecondary,
                )
            }
            workout.ergType?.let { AppTag(it.label) }
        }
        liveLinks?.takeIf { !isRace }?.let { links ->
            LiveEventRow(links, onWatchLive)
        }
        // The headline figures: completion and the schedule beat.
        val figures = workoutFigures(
            workout = workout, memberCount = memberCount, entry = ownEntry, now = now,
            schedule = clubSchedule, brand = brand, warning = AppTheme.Palette.warning,
            donePercent = seriesDonePercent,
        )
        // The strip renders only when at least one figure exists.
        if (figures.isNotEmpty()) {
            ClubFigureStrip(
                figures = figures,
                modifier = Modifier.padding(horizontal = AppTheme.Spacing.md)
                    .padding(top = AppTheme.Spacing.xs),
            )
        }

        // Centred action column: start, wrong-erg note, race board link,
        // counting rule and the effort stepper.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md)
                .padding(top = AppTheme.Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            if (canStart && onStart != null) {
                // Start passes the unscaled template together with the adjustment, not
                // targetTemplate.
                val adjustment = EffortAdjustment(effortRatio)
                AppButton(
                    onClick = { onStart(workoutTemplate, adjustment) },
                    modifier = Modifier.semantics { contentDescription = "Start ${workout.title}" },
                    variant = ButtonVariant.Primary,
                    size = ButtonSize.Big,
                    fullWidth = true,
                ) {
                    AppIcon(Lucide.Play, null, style = AppTheme.Typography.caption, bold = true)
                    Spacer(Modifier.width(AppTheme.Spacing.xs))
                    AppText(
                        text = if (adjustment.isNormal) {
                            "Start"
                        } else {
                            "Start \u00b7 ${CompletionDisplay.percent(adjustment.percent)}"
                        },
                        style = buttonLabelStyle,
                    )
                }
                // Shown when the club nominated an erg and the current erg differs.
                wrongErgNote(clubErg, currentErg)?.let { note ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(
                            Lucide.CircleAlert,
                            null,
                            tint = AppTheme.Palette.warning,
                            style = AppTheme.Typography.caption,
                        )
                        AppText(
                            text = note,
                            style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold),
                            color = AppTheme.Palette.warning,
                        )
                    }
                }
            }
            // A race links out to the game's own board.
            val boardUrl = workout.game?.boardUrl
            // runCatching swallows a failure to open the link, so a board URL no app can handle
            // leaves the screen as it is.
            if (isRace && boardUrl != null) {
                AppButton(
                    onClick = { runCatching { uriHandler.openUri(boardUrl) } },
                    modifier = Modifier.semantics { contentDescription = "See the race board" },
                    variant = ButtonVariant.Secondary,
                    fullWidth = true,
                ) {
                    AppText(
                        text = "Leaderboard",
                        style = buttonLabelStyle,
                    )
                }
            }
            // An empty rule is dropped, so no line shows for a non-race without one.
            raceCountingRule(workout).takeIf { it.isNotEmpty() }?.let { rule ->
                AppText(
                    text = rule,
                    style = AppTheme.Typography.caption,
                    color = AppTheme.Palette.textTertiary,
                    textAlign = TextAlign.Center,
                )
            }
            // The effort stepper, only with a PB to anchor and a scalable target.
            if (canStart && pb5kSeconds != null && pb5kSeconds > 0 && workoutTemplate.hasScalableTarget) {
                // The stepper gets the PB as a per-500 m pace: the 5k time split into ten 500 m
                // pieces, so a 1200 s 5k gives 120.0 s.
                EffortStepperRow(
                    pb5kSeconds / 10.0,
                    effortRatio,
                    { effortRatio = it },
                    modifier = Modifier.fillMaxWidth()
                        .appInset(AppTheme.Spacing.xs),
                )
            }
        }

        // The series neighbours around this workout's position.
        val neighbours = neighbours(
            workout = workout, seriesId = effectiveSeriesId, entry = ownEntry,
            all = seriesWorkouts, isAdmin = isAdmin, now = now,
        )
        if (neighbours.isNotEmpty()) {
            Spacer(Modifier.padding(top = AppTheme.Spacing.md))
            SectionBand(label = "In the series", meta = seriesProgress(series))
            Column(modifier = Modifier.appListBand()) {
                neighbours.forEachIndexed { index, neighbour ->
                    if (index > 0) HairlineDivider(color = AppTheme.Palette.hairline)
                    // Only neighbours that are not upcoming fetch their result.
                    LaunchedEffect(neighbour.id) {
                        // Keyed by the neighbour's id, so each fetch runs once per neighbour shown
                        // and again only when the rows change. A neighbour with no entry in the
                        // series still fetches.
                        val neighbourEntry = neighbour.entry(effectiveSeriesId)
                        if (neighbourEntry == null || !neighbourEntry.isUpcoming) onLoadOwnResult(neighbour.id)
                    }
                    NeighbourRow(
                        workout = neighbour,
                        seriesId = effectiveSeriesId,
                        ownResults = ownResults,
                        now = now,
                        schedule = clubSchedule,
                    ) { onOpenNeighbour(neighbour) }
                }
            }
        }

        // A hidden board renders no section; races have no per-workout board.
        if (board !is LeaderboardState.Hidden && !isRace) {
            SectionBand(label = "Board", meta = "best per person")
            Column(modifier = Modifier.fillMaxWidth().appSectionBody()) {
                if (rows.isEmpty()) {
                    EmptyStateView(
                        icon = Lucide.Trophy,
                        title = "Nobody has rowed it yet.",
                        description = "The first result opens the board.",
                        dashedFrame = true,
                        modifier = Modifier.fillMaxWidth().padding(vertical = AppTheme.Spacing.xs),
                    )
                } else {
                    // The top three rows, plus your own row when you sit below them.
                    val boardModel = boardRows(board = rows, mine = workout.myResult, myName = myName)
                    // Gaps are measured against the first row, so the board is expected in rank
                    // order.
                    val leader = rows.firstOrNull()
                    // Rows tint with the club's brand colour, or muted ink when the club has none.
                    val clubTint = brand ?: AppTheme.Palette.inkMuted
                    val leadTint = AppTheme.Palette.success
                    boardModel.top.forEach { entry ->
                        LeaderRowView(
                            entry = entry,
                            pb5kSeconds = pb5kSeconds,
                            gap = boardGap(
                                entry, leader = leader, clubTint = clubTint,
                                leadTint = leadTint,
                            ),
                            schedule = clubSchedule,
                        )
                    }
                    boardModel.me?.let { mine ->
                        HairlineDivider(modifier = Modifier.padding(top = AppTheme.Spacing.sm, bottom = AppTheme.Spacing.xs))
                        LeaderRowView(
                            entry = mine,
                            modifier = Modifier.semantics { contentDescription = "Your place" },
                            pb5kSeconds = pb5kSeconds,
                            gap = boardGap(mine, leader = leader, clubTint = clubTint, leadTint = leadTint),
                            schedule = clubSchedule,
                        )
                    }
                }
                Spacer(Modifier.padding(top = AppTheme.Spacing.xs))
                AppButton(
                    title = if (rows.size > 3) "All ${rows.size} results" else "Open the board",
                    onClick = onOpenBoard,
                    variant = ButtonVariant.Secondary,
                    fullWidth = true,
                    height = AppTheme.ControlHeight.lg,
                )
            }
        }

        // The plan as one table.
        if (workoutTemplate.blocks.isNotEmpty() && !isRace) {
            SectionBand(
                label = "The plan",
                meta = workoutTemplate.planCountLabel,
            )
            Column(modifier = Modifier.fillMaxWidth().appSectionBody()) {
                WorkoutPlanTable(
                    template = targetTemplate,
                    pb5kSeconds = pb5kSeconds,
                )
            }
        }

        YourAttemptsSection(state = attempts)
    }
}

/**
 * The counting rule: the workout's own sentence when present, else the
 * Grand Prix fallback for a race.
 */
internal fun raceCountingRule(workout: ClubWorkoutItem): String =
    workout.countingRule.ifEmpty {
        if (workout.isGrandPrix) {
            ClubWorkoutItem.grandPrixCountingFallback(workout.game?.code)
        } else {
            // Hands back the empty rule, so a non-race without one yields an empty string.
            workout.countingRule
        }
    }

/**
 * The series tag: the series name, plus "· workout N of M" when the
 * workout's position and the place count are known.
 */
internal fun seriesTag(
    series: SeriesSummary?,
    workout: ClubWorkoutItem,
    entry: ClubSeriesEntry?,
    contextSeriesId: UUID? = null,
): String? {
    // Name precedence: the scoped series, then this workout's placement in the context series,
    // then its default series; no name means no tag.
    val name = series?.name
        ?: contextSeriesId?.let { workout.placement(it)?.seriesName }
        ?: workout.seriesName
        ?: return null
    // Without a total the tag is the bare name; with one it reads e.g. "Winter · workout 3 of 8".
    val position = entry?.position
    if (position != null) {
        // The entry's place count first, then the series'.
        val total = entry.placeCount ?: series?.placeCount
        if (total != null) return "$name \u00B7 workout $position of $total"
    }
    return name
}

/** A note when the club nominated an erg and the current erg differs. */
internal fun wrongErgNote(clubErg: ErgType?, current: ErgType?): String? =
    if (clubErg != null && current != clubErg) "This club counts ${clubErg.label} results only" else null

/** "N of M so far" for the series band. */
private fun seriesProgress(series: SeriesSummary?): String? {
    // Both counts must be known and the opened count above zero; 4 done of 6 opened reads "4 of 6
    // so far".
    val done = series?.doneSoFar ?: return null
    val total = series.openedCount ?: return null
    return if (total > 0) "$done of $total so far" else null
}

/**
 * The neighbour rows: the nearest workouts before and after this one in
 * the same series. Members see only workouts open to them.
 */
private fun neighbours(
    workout: ClubWorkoutItem,
    seriesId: UUID?,
    entry: ClubSeriesEntry?,
    all: List<ClubWorkoutItem>,
    isAdmin: Boolean,
    now: Instant,
): List<ClubWorkoutItem> {
    if (seriesId == null) return emptyList()
    // No series or no known position for this workout means no neighbour rows at all.
    val currentPosition = entry?.position ?: return emptyList()
    val siblings = all
        .filter { it.entry(seriesId) != null }
        .filter { isAdmin || it.id == workout.id || it.isOpenForMembers(seriesId, now) }
        .sortedWith(compareBy { it.entry(seriesId)?.position ?: 0 })
    // Previous is the last sibling placed below the current position, next the first placed above
    // it, so at most two rows come back. A sibling without a position sorts and compares as 0, so
    // it can only ever be a previous neighbour. Siblings sharing the current position are skipped.
    // The current position comes from the caller's entry, which need not be this workout's entry
    // in seriesId, so the workout itself can land in either slot; the trailing filter drops it.
    return siblings.lastOrNull { it.entry(seriesId)?.position ?: 0 < currentPosition }
        ?.let(::listOf)
        .orEmpty()
        .plus(siblings.firstOrNull { it.entry(seriesId)?.position ?: 0 > currentPosition }
            ?.let(::listOf)
            .orEmpty())
            // A workout never neighbours itself.
            .filter { it.id != workout.id }
}

/**
 * The headline figures: the completion percent when known, else
 * done-of-club, then the schedule figure.
 */
internal fun workoutFigures(
    workout: ClubWorkoutItem,
    memberCount: Int?,
    entry: ClubSeriesEntry?,
    now: Instant,
    schedule: ClubSchedule,
    brand: Color?,
    warning: Color,
    donePercent: Int? = workout.donePercent,
): List<ClubFigure> = buildList {
    val doneCount = workout.doneCount
    // A known percent wins over the raw count; the count needs a club size above zero, so a zero
    // or missing member count shows no completion figure.
    if (donePercent != null) {
        add(ClubFigure(value = CompletionDisplay.percent(donePercent), label = "have rowed it"))
    } else if (doneCount != null && memberCount != null && memberCount > 0) {
        add(ClubFigure(value = doneCount.toString(), label = "have rowed it", tail = " of $memberCount"))
    }
    // The schedule figure always comes last when present.
    scheduleFigure(workout, entry, now, schedule, brand, warning)?.let(::add)
}

/** The workout's schedule figure — window / opens / closed / open until. */
private fun scheduleFigure(
    workout: ClubWorkoutItem,
    entry: ClubSeriesEntry?,
    now: Instant,
    schedule: ClubSchedule,
    brand: Color?,
    warning: Color,
): ClubFigure? = when (entry?.state) {
    // With no series entry the workout window is used: when available it is the value, otherwise
    // "Not open" with the window moved into the label.
    null -> workout.window?.let {
        ClubFigure(
            value = if (workout.available) it else "Not open",
            label = if (workout.available) "window" else it,
            phrase = true,
        )
    }
    // An upcoming entry without an opening time yields no schedule figure.
    ScheduleState.Upcoming -> entry.opensAt?.let {
        ClubFigure(
            value = schedule.moment(it, now),
            label = "opens",
            phrase = true,
        )
    }
    // A closed entry always yields a figure; without a closing time it reads just "Closed" with an
    // empty label.
    ScheduleState.Closed -> entry.closesAt?.let {
        ClubFigure(value = schedule.moment(it, now), label = "closed", phrase = true)
    } ?: ClubFigure(value = "Closed", label = "", phrase = true)
    // An open entry without a closing time yields no figure.
    ScheduleState.Open, ScheduleState.Always -> entry.closesAt?.let {
        ClubFigure(
            value = schedule.moment(it, now),
            label = "open until",
            phrase = true,
            // Warning hue when it closes today.
            ink = if (entry.closesToday(now, schedule)) warning else brand,
        )
    }
}

@Composable
private fun NeighbourRow(
    workout: ClubWorkoutItem,
    seriesId: UUID?,
    ownResults: Map<UUID, LeaderEntry>?,
    now: Instant,
    schedule: ClubSchedule,
    onClick: () -> Unit,
) {
    val entry = workout.entry(seriesId)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = AppTheme.Control.logRowHeight)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabular figures keep positions aligned down the column; no position leaves the cell
        // empty.
        AppText(
            text = entry?.position?.toString().orEmpty(),
            modifier = Modifier.widthIn(min = AppTheme.Control.clubPlaceColumn),
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.Black, fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.textTertiary,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            // Upcoming neighbours render their title in the secondary colour.
            AppText(
                text = workout.title,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = if (entry?.isUpcoming == true) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
            )
            // The outcome line, from the rower's own results.
            neighbourLine(entry, ownResults?.get(workout.id), now = now, schedule = schedule)?.let { (line, tone, emphasis) ->
                AppText(
                    text = line,
                    style = AppTheme.Typography.caption.copy(
                        fontWeight = if (emphasis) FontWeight.Bold else FontWeight.Normal,
                    ),
                    color = when (tone) {
                        ClubOverview.Tone.Done -> AppTheme.Palette.success
                        ClubOverview.Tone.Soon -> AppTheme.Palette.warning
                        else -> AppTheme.Palette.textTertiary
                    },
                )
            }
        }
        NavigationChevron()
    }
}

/**
 * The neighbour line, its tone and an emphasis flag: your own result
 * reads as done, a workout closing today as soon; an upcoming one shows
 * only when it opens.
 */
internal fun neighbourLine(
    e: ClubSeriesEntry?,
    mine: LeaderEntry?,
    now: Instant,
    schedule: ClubSchedule,
): Triple<String, ClubOverview.Tone, Boolean>? {
    // An upcoming neighbour shows only its opening time, even when you have a result; without an
    // opening time it shows no line.
    if (e != null && e.isUpcoming) {
        return e.opensAt?.let {
            Triple("opens ${schedule.moment(it, now)}", ClubOverview.Tone.Muted, false)
        }
    }
    // Closing today affects tone and emphasis only when you have no result; your own result always
    // reads as done and bold.
    val soon = e != null && e.closesToday(now, schedule)
    val parts = buildList {
        if (mine != null) add("You \u2713 ${mine.valueStr}")
        if (e != null && e.state == ScheduleState.Closed) {
            add(e.closesAt?.let { "closed ${schedule.moment(it, now)}" } ?: "closed")
        } else {
            e?.closesAt?.let { add("until ${schedule.moment(it, now)}") }
        }
    }
    // No result and no closing time means no line at all.
    if (parts.isEmpty()) return null
    return when {
        mine != null -> Triple(parts.joinToString(" · "), ClubOverview.Tone.Done, true)
        else -> Triple(parts.joinToString(" · "), if (soon) ClubOverview.Tone.Soon else ClubOverview.Tone.Muted, soon)
    }
}

/**
 * The meta line: `{main block} · {avg target pace} · {scoring rule} · {turnout}`;
 * the turnout drops out when a completion percent is known.
 */
internal fun clubWorkoutMetaLine(
    workout: ClubWorkoutItem,
    memberCount: Int?,
    pb5kSeconds: Int?,
    donePercent: Int? = workout.donePercent,
): String {
    // Rebuilt from the workout, so the average pace here follows the unscaled plan and ignores the
    // effort stepper.
    val template = workout.asTemplate()
    val parts = buildList {
        // The first main block, else the first block.
        template.blocks.filter { it.role == SegmentRole.Main }
            .ifEmpty { template.blocks }
            .firstOrNull()?.let { add(it.summaryString) }
        template.averageTargetPace(pb5kSeconds)?.let {
            add("${PaceMath.formatTenths(it)} /500 m")
        }
        add(workout.scoringRule.ifEmpty { WorkoutScoring.shortDescription(template) })
        if (donePercent == null) clubWorkoutTurnout(workout.doneCount, memberCount)?.let(::add)
    }
    return parts.joinToString(" · ")
}

/**
 * Turnout for a club workout: "X of N have" when the club size is known,
 * else "X has/have done it"; null when the count is missing or zero
 * without a club size.
 */
internal fun clubWorkoutTurnout(doneCount: Int?, memberCount: Int?): String? {
    // Examples: (3, 20) gives "3 of 20 have", (1, null) "1 has done it", (0, 20) "0 of 20 have",
    // (0, null) null. A member count of 0 is treated as unknown.
    val done = doneCount ?: return null
    return when {
        memberCount != null && memberCount > 0 -> "$done of $memberCount have"
        done != 0 -> "$done ${if (done == 1) "has" else "have"} done it"
        else -> null
    }
}

/**
 * The board card's rows: the top three, marked with your rank, plus your
 * own row built from [mine] when you rank below them.
 */
internal fun boardRows(board: List<LeaderEntry>, mine: MyResult?, myName: String? = null): BoardRows {
    val myRank = mine?.rank
    val top = markedBoard(board.take(3), myRank)
    // A separate own row appears only when your rank is below third and the board has rows;
    // otherwise the marked top three carry you.
    if (mine == null || myRank == null || myRank <= 3 || board.isEmpty()) return BoardRows(top, null)
    // Prefer the row flagged as yours, else any row at your rank; on a tie that may be another
    // rower's row, whose name and figures then fill the gaps.
    val onBoard = board.firstOrNull { it.isMe } ?: board.firstOrNull { it.rank == myRank }
    // Watts come from the board row first; failing that, a power result's value is rounded, so
    // 212.6 becomes 213.
    val watts = onBoard?.averageWatts
        ?: if (mine.metric == "power") mine.value?.let { Math.round(it).toInt() } else null
    val me = LeaderEntry(
        rank = myRank,
        username = onBoard?.username ?: myName ?: "You",
        valueStr = mine.valueStr ?: onBoard?.valueStr ?: "",
        isMe = true,
        averageWatts = watts,
        achievedAt = mine.rowedAt ?: onBoard?.achievedAt,
        value = mine.value ?: onBoard?.value,
        metric = mine.metric ?: onBoard?.metric,
    )
    return BoardRows(top, me)
}

/**
 * Marks the row at [myRank] as yours when no row carries the flag
 * already; a null rank leaves the rows untouched.
 */
fun markedBoard(rows: List<LeaderEntry>, myRank: Int?): List<LeaderEntry> {
    if (myRank == null) return rows
    // Every unflagged row at myRank is flagged, so rows tied at that rank all read as yours; flags
    // already set are kept.
    return rows.map { if (!it.isMe && it.rank == myRank) it.copy(isMe = true) else it }
}

/**
 * A [LeaderRowView] gap model: the bar's share relative to the leader and
 * the delta text for followers. Reads the board's metric when both rows
 * carry one, else average watts; null without a usable lead value.
 */
internal fun boardGap(entry: LeaderEntry, leader: LeaderEntry?, clubTint: Color, leadTint: Color): LeaderGap? {
    if (leader == null) return null
    val leaderValue: Double
    val entryValue: Double
    val unit: String
    val leaderMetric = leader.metric
    val leaderReading = leader.value
    val entryReading = entry.value
    // The board's own metric is used only when both rows carry the same one with positive
    // readings, which also keeps the divisions below away from zero.
    if (
        leaderMetric != null && leaderReading != null && entryReading != null &&
        entry.metric == leaderMetric && leaderReading > 0 && entryReading > 0
    ) {
        leaderValue = leaderReading
        entryValue = entryReading
        unit = leaderMetric
    } else {
        // Otherwise average watts are compared; a missing watt figure on either row, or a leader
        // at zero or below, gives no gap.
        val lead = leader.averageWatts ?: return null
        val mine = entry.averageWatts ?: return null
        if (lead <= 0) return null
        leaderValue = lead.toDouble()
        entryValue = mine.toDouble()
        unit = "power"
    }
    // Any row ranked 1, ties included, counts as the lead: no delta text and the lead tint.
    // Fractions: on a time board a leader at 420 s and a row at 441 s give 420 / 441 ≈ 0.95; on a
    // power board 200 W against 250 W gives 0.8.
    val isLead = entry.rank == 1
    // Time boards: leader over own; other boards: own over leader.
    val fraction = if (unit == "time") leaderValue / entryValue else entryValue / leaderValue
    val gapText = if (isLead) null else AttemptDelta.of(unit, leaderValue, entryValue)?.text
    return LeaderGap(fraction, gapText, if (isLead) leadTint else clubTint)
}

/** The race lines: game line and turnout, then the selectable Grand Prix code. */
@Composable
private fun RaceLines(workout: ClubWorkoutItem, turnout: String?) {
    // Without a game line the label falls back to "Grand Prix"; a null turnout drops out.
    val primary = listOf(workout.grandPrixLine ?: "Grand Prix", turnout)
        .filterNotNull()
        .joinToString(" · ")
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
        AppText(
            text = primary,
            style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            color = AppTheme.Palette.ink,
        )
        val line = buildAnnotatedString {
            pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            append("Ride it in Grand Prix")
            pop()
            // The code part is appended only when the game carries one.
            workout.game?.code?.let { code -> append(" · code $code") }
        }
        // Selectable so the code can be copied.
        SelectionContainer {
            BasicText(
                text = line,
                style = AppTheme.Typography.subheadline.copy(color = AppTheme.Palette.inkMuted),
            )
        }
    }
}
