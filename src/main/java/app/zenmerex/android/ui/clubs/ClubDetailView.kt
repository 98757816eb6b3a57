package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubTopSort
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ClubPicture
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.SectionBand
import app.zenmerex.android.ui.shared.SegmentPair
import app.zenmerex.android.ui.shared.SegmentSize
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow

import java.time.Instant
import java.util.UUID

/**
 * One club: its header, its series, the templates you can open, the member feed and this week's
 * top list, plus the confirmation for removing a workout.
 */
@Composable
fun ClubDetailView(
  club: ClubSummary,
  state: ClubDetailState,
  modifier: Modifier = Modifier,
  actions: ClubDetailActions = ClubDetailActions.None,
  /** Your best 5k time in seconds, if known. */
  pb5kSeconds: Int? = null,
  /** Your own result on each workout, keyed by workout id. */
  ownResults: Map<UUID, LeaderEntry> = emptyMap(),
  /** Your own erg templates. */
  myTemplates: List<WorkoutTemplate> = emptyList(),
  /** Reference time for relative day labels. Defaults to now. */
  now: Instant = Instant.now(),
  /** The week — feed and top list. */
  activity: ClubActivity? = null,
  /** Recently-removed workouts the organiser can restore. */
  removed: List<ClubWorkoutItem> = emptyList(),
) {
  val detail = state.detail
  // The sort starts on meters each time this view enters composition. It is not saved across
  // process death.
  var topSort by remember { mutableStateOf(ClubTopSort.Meters) }
  // Until detail arrives, admin rights come from the summary's role string, and only the exact
  // value "admin" counts. Ownership reads false until then, so an owner sees the admin or member
  // line at first.
  val isAdmin = detail?.isAdmin ?: (club.role == "admin")
  val isOwner = detail?.isOwner ?: false
  val name = detail?.name ?: club.name
  val colour = detail?.brandColour ?: club.brandColour
  val memberCount = detail?.memberCount ?: club.memberCount
  // The calendar comes from the club's time zone, not the reader's.
  val schedule = remember(detail?.timeZone, club.timeZone) {
    // With detail loaded, its own time zone is used. While detail is still null, the schedule is
    // built from the club id and the summary's time zone. It is rebuilt only when either time zone
    // changes.
    detail?.let { ClubSchedule.of(it.timeZone) }
        ?: ClubSchedule.of(club.id, club.timeZone)
  }
  // The workout waiting for removal confirmation; reset when the club changes.
  var removing by remember(club.id) { mutableStateOf<ClubWorkoutItem?>(null) }

  // The page carries the shared inputs for the series and template sections. Asking to remove only
  // records the workout here; nothing is removed until the alert is confirmed.
  val page = ClubDetailPage(
      club = club, state = state, actions = actions, pb5kSeconds = pb5kSeconds,
      ownResults = ownResults, now = now, schedule = schedule,
      name = name, colour = colour, isAdmin = isAdmin,
      // Sets the ask; the question below renders what the page chose.
      onRemove = { removing = it },
      removed = removed,
  )

  LazyColumn(modifier = modifier.appBandedList()) {
    // The title, then the picture beside the member count, the week and your role.
    bandedPlainRow("head", divider = false) {
      Column(
          verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.smPlus),
          horizontalAlignment = Alignment.Start,
      ) {
        AppText(name, style = AppTheme.Typography.pageTitle)

        AdaptiveStack(spacing = AppTheme.Spacing.sm, modifier = Modifier.fillMaxWidth()) {
          // As with the other header fields, loaded detail wins over the summary.
          val hasImage = detail?.hasImage ?: club.hasImage
          val imageVersion = detail?.imageVersion ?: club.imageVersion
          ClubPicture(
              club.id, name, colour, hasImage,
              size = AppTheme.ControlHeight.lg,
              imageVersion = imageVersion,
          )
          Column(
              modifier = Modifier.flexible(),
              verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
              horizontalAlignment = Alignment.Start,
          ) {
            // One member is singular, and any other count, zero included, takes the plural: "1
            // member", "0 members".
            AppText(
                "$memberCount member${if (memberCount == 1) "" else "s"}",
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            // The club's week under its size: the dates, then the figures, read out as one line.
            activity?.week?.let { w ->
              schedule.weekDates(w)?.let { dates ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.semantics(mergeDescendants = true) {
                      // When the schedule has no spoken week line, the dates alone are read out.
                      contentDescription = schedule.weekLine(w) ?: dates
                    },
                ) {
                  AppText(
                      dates,
                      style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                      color = AppTheme.Palette.inkMuted,
                  )
                  AppText(
                      schedule.weekFigures(w),
                      style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
                      color = AppTheme.Palette.inkMuted,
                  )
                }
              }
            }
            AppText(
                roleLine(isAdmin, isOwner, detail?.ergType ?: club.ergType),
                style = AppTheme.Typography.footnote,
                color = AppTheme.Palette.textSecondary,
            )
          }
        }
      }
    }

    // The section builders are members of the page, so they are reached through it.
    with(page) {
      // Series sections follow the order of state.series. The templates section always comes after
      // them.
      for (s in state.series) seriesSection(s)
      alwaysOpenSection(myTemplates)
    }

    // Only the ten newest feed items are shown, in the order given. A missing feed gives an empty
    // band with just the members row.
    membersSection(
        memberCount = memberCount, actions = actions,
        feed = activity?.feed.orEmpty().take(10),
        schedule = schedule, now = now,
    )
    // The section only reports a new sort; the choice is held by this view's state.
    topListSection(activity, schedule, topSort) { topSort = it }
  }

  // Confirmation before removing a workout.
  removing?.let { w ->
    ClubAlert(
        title = "Remove ${w.title}?",
        message = removalMessage(w),
        confirmLabel = "Remove", destructive = true,

        onConfirm = { removing = null; actions.removeWorkout(w) },
        onDismiss = { removing = null },
    )
  }
}

/** Who you are here, as one line. When the club's erg is known, it rides at the end of the same
 * line. */
fun roleLine(isAdmin: Boolean, isOwner: Boolean, erg: ErgType? = null): String {
  // Ownership is checked first, so an owner who is also an admin reads "you own it".
  val role = when {
    isOwner -> "you own it"
    isAdmin -> "you are an admin"
    else -> "you are a member"
  }
  // Without a known erg, the line is the role alone.
  return if (erg != null) "$role · ${erg.label}" else role
}

/**
 * A full-width row with a glyph and a title that runs [onClick] when [enabled].
 */
@Composable
internal fun ActionRow(
  title: String,
  enabled: Boolean,
  onClick: () -> Unit,
  glyph: @Composable () -> Unit,
) = Row(
    modifier = Modifier.fillMaxWidth()
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .appSectionBody(),
    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    verticalAlignment = Alignment.CenterVertically,
) {
  glyph()
  AppText(title, color = AppTheme.Palette.textPrimary)
}

/**
 * The latest feed items, then a row with the member count that opens the members.
 */
private fun LazyListScope.membersSection(
  memberCount: Int,
  actions: ClubDetailActions,
  feed: List<ClubActivity.FeedItem>,
  schedule: ClubSchedule,
  now: Instant,
) {
  // "latest" appears only when there is at least one feed item.
  bandHeader("In the club", detail = feed.firstOrNull()?.let { "latest" }, key = "band-members")
  // Feed keys share the list with every other row, so each session id must appear at most once in
  // the feed.
  feed.forEachIndexed { i, f ->
    bandedRow(key = "feed-${f.sessionId}", first = i == 0) {
      FeedRow(f, schedule, now)
    }
  }
  // With an empty feed, this row opens the band by itself.
  bandedRow(key = "members", first = feed.isEmpty()) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = actions::openMembers)
            .padding(horizontal = AppTheme.Spacing.md)
            .heightIn(min = AppTheme.Control.actionRowHeight),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      AppText(
          "Members · $memberCount",
          modifier = Modifier.weight(1f),
          style = AppTheme.Typography.body.copy(fontWeight = FontWeight.SemiBold),
      )
      NavigationChevron()
    }
  }
}

/** One feed item: the workout title, an optional note, when it was rowed, and the score. */
@Composable
private fun FeedRow(
  item: app.zenmerex.android.sync.ClubActivity.FeedItem,
  schedule: ClubSchedule,
  now: Instant,
) {
  // An empty note is treated as no note.
  val note = item.note?.ifEmpty { null }
  // The stamp is relative to now and uses the club's calendar, not the device's.
  val stamp = schedule.moment(item.rowedAt, now)
  Row(
      modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = AppTheme.Control.logRowHeight)
          .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
          // Read out as one line: title, score, note, time.
          .semantics(mergeDescendants = true) {
            // Missing parts are skipped rather than left as blanks. A workout "2k" with score
            // "7:12.4", no note and stamp "Tue" reads "2k, 7:12.4, Tue".
            contentDescription = listOfNotNull(
                item.workoutTitle, item.valueStr.takeIf { it.isNotEmpty() }, note, stamp,
            ).joinToString(", ")
          },
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
  ) {
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        horizontalAlignment = Alignment.Start,
    ) {
      AppText(
          item.workoutTitle,
          style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
          color = AppTheme.Palette.textPrimary,
      )
      note?.let {
        AppText(
            it,
            // A note on an effort that didn't count is set heavier and in the warning colour.
            style = AppTheme.Typography.caption.copy(
                fontWeight = if (item.counted) FontWeight.Normal else FontWeight.SemiBold,
            ),
            color = if (item.counted) AppTheme.Palette.inkMuted else AppTheme.Palette.warning,
        )
      }
      AppText(
          stamp,
          style = AppTheme.Typography.caption,
          color = AppTheme.Palette.inkFaint,
      )
    }
    // With an empty score there is no score column, and the title column takes the full width.
    if (item.valueStr.isNotEmpty()) {
      AppText(
          item.valueStr,
          style = AppTheme.Typography.headline.copy(fontFeatureSettings = "tnum"),
          color = AppTheme.Palette.textPrimary,
          maxLines = 1,
          softWrap = false,
      )
    }
  }
}

/** This week's top list, ordered by [sort]. Shows nothing when there are no rows. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
private fun LazyListScope.topListSection(
  activity: ClubActivity?,
  schedule: ClubSchedule,
  sort: ClubTopSort,
  onSortChange: (ClubTopSort) -> Unit,
) {
  // The rows are sorted before the empty check. With no rows, neither the sticky heading nor the
  // caption is emitted.
  val rows = sort.sorted(activity?.top.orEmpty())
  if (rows.isEmpty()) return
  // The heading sticks while the list scrolls; the sort control sits beside the title.
  stickyHeader(key = "band-top") {
    SectionBand(
        label = "This week",
        modifier = Modifier.appGround(),
        trailing = {
          SegmentPair(
            options = ClubTopSort.entries.toList(),
            label = { it.label },
            selected = sort,
            onSelect = onSortChange,
            contentDescription = "Sort the week by",
            size = SegmentSize.Mini,
          )
        },
    )
  }
  // The dates row shows only when the week exists and the schedule can give dates for it.
  activity?.week?.let { w ->
    schedule.weekDates(w)?.let { dates ->
      bandedRow(key = "top-dates", first = true) {
        AppText(
            dates,
            style = AppTheme.Typography.footnote.copy(fontFeatureSettings = "tnum"),
            color = AppTheme.Palette.inkMuted,
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs,
            ),
        )
      }
    }
  }
  // The rank is the position in the currently sorted list, so switching the sort can renumber
  // everyone. Keys must be unique across the whole list, so each user id may appear only once.
  rows.forEachIndexed { i, r ->
    // Keyed by user, not by index.
    bandedRow(key = "top-${r.userId}") {
      TopRowView(r, i + 1)
    }
  }
  // Names the three figure columns.
  item(key = "top-caption") {
    // These widths must match the ones passed to TopFigure below; otherwise the labels drift off
    // their columns.
    BandColumnCaption(
      listOf(
        "W" to AppTheme.Control.topListWatts,
        "Time" to AppTheme.Control.topListTime,
        "Meters" to AppTheme.Control.topListMeters,
      ),
    )
  }
}

/** One rower in the top list: rank, name, then watts, time and meters in fixed-width columns. A
 * row with no sessions is drawn in the secondary colour. */
@Composable
private fun TopRowView(row: app.zenmerex.android.sync.ClubActivity.TopRow, rank: Int) {
  // A rower with zero sessions this week is drawn quiet in every text.
  val quiet = row.sessions == 0
  Row(
      modifier = Modifier
          .fillMaxWidth()
          // Your own row sits under a soft wash.
          .background(if (row.isMe) AppTheme.Palette.hairlineWash else Color.Transparent)
          .heightIn(min = AppTheme.ControlHeight.tap)
          .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)
          // Read out as one line: rank, name, then the figures.
          .semantics(mergeDescendants = true) {
            // Read out in the same order as the visible row, figures as their display strings.
            contentDescription =
                "$rank. ${row.name}, ${row.wattsStr}, ${row.timeStr}, ${row.metersStr}"
          },
      horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
      verticalAlignment = Alignment.Top,
  ) {
    // The rank is right-aligned in a column of minimum width.
    AppText(
        rank.toString(),
        modifier = Modifier.widthIn(min = AppTheme.Spacing.lg),
        style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"),
        color = AppTheme.Palette.textSecondary,
        textAlign = TextAlign.End,
    )
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        horizontalAlignment = Alignment.Start,
    ) {
      AppText(
          if (row.isMe) "${row.name} · you" else row.name,
          style = AppTheme.Typography.subheadline.copy(fontWeight = if (row.isMe) FontWeight.Bold else FontWeight.SemiBold),
          color = if (quiet) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
      )
      // Fixed widths keep each figure in the same column on every row, whatever the name length.
      Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.Top) {
        // Order here must match the caption: watts, time, meters.
        TopFigure(row.wattsStr, AppTheme.Control.topListWatts, quiet)
        TopFigure(row.timeStr, AppTheme.Control.topListTime, quiet)
        TopFigure(row.metersStr, AppTheme.Control.topListMeters, quiet)
      }
    }
  }
}

/** One figure of [TopRowView]'s line, in a column of fixed [width], on one line and shrunk to
 * fit. */
@Composable
private fun TopFigure(text: String, width: Dp, quiet: Boolean) {
  // Long figures shrink to fit instead of wrapping, down to 0.7 of the size.
  AppText(
      text,
      modifier = Modifier.width(width),
      style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
      color = if (quiet) AppTheme.Palette.textSecondary else AppTheme.Palette.textPrimary,
      maxLines = 1,
      softWrap = false,
      minScaleFactor = 0.7f,
  )
}

// MARK: - Removing a workout

/** Whether the organiser may remove this workout: only admins, and only outside a series. */
internal fun offersRemoval(isAdmin: Boolean, seriesId: UUID?): Boolean =
  isAdmin && seriesId == null

/** What removing a workout takes with it: the series it leaves, and its efforts and board. */
internal fun removalMessage(w: ClubWorkoutItem): String {
  val parts = mutableListOf<String>()
  // A null series list is treated like an empty one, so no series sentence is added.
  val names = w.series.orEmpty().map { it.seriesName }
  if (names.isNotEmpty()) parts += "It leaves ${names.joinToString(", ")}."
  val n = w.effortCount
  // A null or zero effort count mentions only the board. Three efforts in one series "Winter"
  // gives "It leaves Winter. 3 efforts and its board go with it."
  parts += if (n != null && n > 0) "$n ${if (n == 1) "effort" else "efforts"} and its board go with it."
  else "Its board goes with it."
  return parts.joinToString(" ")
}

/** The line shown after a workout has been removed. */
internal fun removedLine(title: String): String = "$title removed"

/** The list with [restored] added at the end, after dropping any earlier copy of the same id, so
 * it never appears twice. */
internal fun reinserting(
  restored: ClubWorkoutItem,
  into: List<ClubWorkoutItem>,
): List<ClubWorkoutItem> = into.filterNot { it.id == restored.id } + restored
