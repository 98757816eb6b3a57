package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSummary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/** Dates and moments shown in a club's own time zone. */
class ClubSchedule(val zone: ZoneId) {
    private fun date(at: Instant): LocalDate = at.atZone(zone).toLocalDate()

    fun sameDay(a: Instant, b: Instant): Boolean = date(a) == date(b)

    /** "Tue 12 Mar". */
    fun day(at: Instant): String = DAY.format(at.atZone(zone))

    fun range(opens: Instant?, closes: Instant?): String? = when {
        opens != null && closes != null -> "${day(opens)} – ${day(closes)}"
        opens != null -> "From ${day(opens)}"
        closes != null -> "Until ${day(closes)}"
        else -> null
    }

    /** "today 18:00", "Tue 18:00" within a week of [now], else "12 Mar"; the long form adds the day and "at". */
    fun moment(at: Instant, now: Instant, compact: Boolean = true): String {
        val days = ChronoUnit.DAYS.between(date(now), date(at))
        val time = TIME.format(at.atZone(zone))
        val near = when (days) {
            0L -> "today"
            1L -> "tomorrow"
            -1L -> "yesterday"
            else -> if (abs(days) < 7) WEEKDAY.format(at.atZone(zone)) else null
        }
        return when {
            compact -> if (near != null) "$near $time" else SHORT.format(at.atZone(zone))
            near != null -> "$near at $time"
            else -> "${day(at)} at $time"
        }
    }

    /** "12 – 18 Mar", or null when the week's dates don't parse. */
    fun weekDates(week: ClubActivity.Week): String? {
        val (start, end) = weekBounds(week) ?: return null
        return if (start.month == end.month) "${start.dayOfMonth} – ${SHORT.format(end)}"
        else "${SHORT.format(start)} – ${SHORT.format(end)}"
    }

    fun weekLine(week: ClubActivity.Week): String? {
        val (start, end) = weekBounds(week) ?: return null
        return "Week of ${LONG.format(start)} to ${LONG.format(end)}. ${weekFigures(week)}"
    }

    fun weekFigures(week: ClubActivity.Week): String =
        "${plural(week.sessions, "session")} · ${plural(week.rowers, "rower")} · ${"%,d".format(Locale.US, week.meters)} m"

    private fun weekBounds(week: ClubActivity.Week): Pair<LocalDate, LocalDate>? = runCatching {
        LocalDate.parse(week.startsOn) to LocalDate.parse(week.endsOn)
    }.getOrNull()

    companion object {
        private val DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)
        private val SHORT = DateTimeFormatter.ofPattern("d MMM", Locale.US)
        private val LONG = DateTimeFormatter.ofPattern("d MMMM", Locale.US)
        private val WEEKDAY = DateTimeFormatter.ofPattern("EEE", Locale.US)
        private val TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

        private fun plural(n: Int, word: String) = "$n $word${if (n == 1) "" else "s"}"

        /** An unknown or missing zone falls back to UTC. */
        fun of(timeZone: String?): ClubSchedule =
            ClubSchedule(timeZone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.of("UTC"))

        /** Without a zone, the one last recorded for the club in [ClubZones]. */
        fun of(clubId: UUID, timeZone: String?): ClubSchedule = of(timeZone ?: ClubZones.zone(clubId))
    }
}

/** The time zone each club last reported, so screens without the detail still use it. */
object ClubZones {
    private val zones = ConcurrentHashMap<UUID, String>()

    fun record(timeZone: String?, clubId: UUID) {
        if (timeZone != null) zones[clubId] = timeZone
    }

    fun zone(clubId: UUID): String? = zones[clubId]
}

/** The erg each club last reported. */
object ClubErgs {
    private val ergs = ConcurrentHashMap<UUID, ErgType>()

    fun record(ergType: ErgType?, clubId: UUID) {
        if (ergType != null) ergs[clubId] = ergType else ergs.remove(clubId)
    }

    fun erg(clubId: UUID): ErgType? = ergs[clubId]
}

/** A workout's dates and place, in one series or on its own. */
data class ClubSeriesEntry(
    val state: ScheduleState?,
    val opensAt: Instant?,
    val closesAt: Instant?,
    val position: Int? = null,
    val placeCount: Int? = null,
) {
    val isUpcoming: Boolean get() = state == ScheduleState.Upcoming

    /** Still open, and closing later on the same club day as [now]. */
    fun closesToday(now: Instant, schedule: ClubSchedule): Boolean {
        val closes = closesAt ?: return false
        return closes.isAfter(now) && schedule.sameDay(closes, now)
    }
}

fun ClubWorkoutItem.placement(seriesId: UUID): SeriesPlacement? = series?.firstOrNull { it.seriesId == seriesId }

/** The entry in [seriesId]; with no series, the workout's club-wide schedule when the server sent one. */
fun ClubWorkoutItem.entry(seriesId: UUID?): ClubSeriesEntry? {
    if (seriesId == null) {
        if (stateRaw == null && opensAt == null && closesAt == null) return null
        return ClubSeriesEntry(state, opensAt, closesAt)
    }
    placement(seriesId)?.let { return ClubSeriesEntry(it.state, it.opensAt, it.closesAt, it.position, it.placeCount) }
    return if (this.seriesId == seriesId) ClubSeriesEntry(state, opensAt, closesAt, seriesPosition, seriesPlaceCount) else null
}

@JvmName("entryOf")
fun entry(w: ClubWorkoutItem, seriesId: UUID?): ClubSeriesEntry? = w.entry(seriesId)

/** The member's own window, when the workout holds dates for them. */
fun ClubWorkoutItem.ownEntry(now: Instant): ClubSeriesEntry? {
    if (!ownDates) return null
    val state = when {
        ownOpensAt?.isAfter(now) == true -> ScheduleState.Upcoming
        ownClosesAt?.let { !it.isAfter(now) } == true -> ScheduleState.Closed
        ownOpensAt == null && ownClosesAt == null -> ScheduleState.Always
        else -> ScheduleState.Open
    }
    return ClubSeriesEntry(state, ownOpensAt, ownClosesAt)
}

/** Placed in the series, not hidden, and not still waiting for its opening. */
fun ClubWorkoutItem.isOpenForMembers(seriesId: UUID, now: Instant): Boolean {
    if (hidden) return false
    val e = entry(seriesId) ?: return false
    return !e.isUpcoming || e.opensAt?.isAfter(now) == false
}

val ClubWorkoutItem.isInNoSeries: Boolean get() = seriesId == null && series.isNullOrEmpty()

/** The workout's own series, else its first live placement. */
val ClubWorkoutItem.defaultSeriesId: UUID? get() = seriesId ?: series?.firstOrNull { !it.archived }?.seriesId

/** Where a series stands against now. */
enum class SeriesGroup {
    Upcoming, Running, Finished, Archived;

    companion object {
        fun of(series: SeriesSummary, now: Instant): SeriesGroup = when {
            series.archived -> Archived
            series.opensAt?.isAfter(now) == true -> Upcoming
            series.closesAt?.isAfter(now) == false -> Finished
            else -> Running
        }
    }
}
