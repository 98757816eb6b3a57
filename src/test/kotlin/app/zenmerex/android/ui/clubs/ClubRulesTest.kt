/*
 * Tests plain helpers behind the club screens, with no UI or server: when removal is offered and
 * what it says, putting an undone item back, board rows and gaps, one-line schedule and meta
 * texts, a series place's facts, and admin wording. A fixed now and a UTC ClubSchedule make words
 * such as today, tomorrow and yesterday deterministic. Items are built with only the fields each
 * case needs, the rest left at their defaults.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.ui.graphics.Color
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.Target
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.MyResult
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.ui.clubs.ClubOverview.Fact
import app.zenmerex.android.ui.clubs.ClubOverview.Tone
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The club screens' own rules: removing a workout, the workout page's board and lines, a series place, admin wording. */
class ClubRulesTest {
    /**
     * Noon UTC, so relative day words depend only on the date of the instant being described.
     */
    private val now = Instant.parse("2026-03-10T12:00:00Z")
    private val utc = ClubSchedule.of("UTC")
    private val series = UUID.randomUUID()

    private fun item(title: String = "W", vararg placements: SeriesPlacement, effortCount: Int? = null) =
        ClubWorkoutItem(id = UUID.randomUUID(), title = title, series = placements.toList(), effortCount = effortCount)

    /**
     * Completes a day-and-time tail within the month of now, e.g. 11T09:00 becomes the next day at
     * 09:00 UTC.
     */
    private fun at(text: String) = Instant.parse("2026-03-$text:00Z")

    @Test
    fun removalIsForAdminsOutsideSeriesAndUndoPutsItBackOnce() {
        // Removal needs admin rights and no series id; either one missing hides it.
        assertTrue(offersRemoval(isAdmin = true, seriesId = null))
        assertFalse(offersRemoval(isAdmin = false, seriesId = null))
        assertFalse(offersRemoval(isAdmin = true, seriesId = series))

        val placed = item("2k", SeriesPlacement(series, "Winter"), SeriesPlacement(UUID.randomUUID(), "Spring"), effortCount = 3)
        // Series titles join with commas, the effort count takes singular or plural, and with zero
        // efforts only the board is mentioned.
        assertEquals("It leaves Winter, Spring. 3 efforts and its board go with it.", removalMessage(placed))
        assertEquals("1 effort and its board go with it.", removalMessage(item(effortCount = 1)))
        assertEquals("Its board goes with it.", removalMessage(item(effortCount = 0)))

        val a = item("a")
        val b = item("b")
        val c = item("c")
        val back = b.copy(title = "b again")
        // The entry with the same id as the returned item is dropped and the returned item goes at
        // the end, so it appears once.
        assertEquals(listOf(a, c, back), reinserting(back, listOf(a, b, c)))
    }

    @Test
    fun theBoardShowsTheTopThreeYourRowBelowThemAndGapsToTheLeader() {
        // Five entries ranked 1 to 5, with watts falling 10 per rank from 250 to 210 and values
        // rising from 420 to 424.
        val board = listOf("Ana", "Ben", "Cat", "Dan", "Me").mapIndexed { i, name ->
            LeaderEntry(i + 1, name, "7:0$i.0", isMe = name == "Me", averageWatts = 250 - 10 * i, value = 420.0 + i, metric = "time")
        }
        // Ranked second, you are marked in the top three and get no row of your own.
        val second = boardRows(board.map { it.copy(isMe = false) }, MyResult(rank = 2, valueStr = "7:01.0"))
        assertEquals(listOf(false, true, false), second.top.map { it.isMe })
        assertNull(second.me)
        // Ranked fifth, your row comes after the top three, named from the board.
        val fifth = boardRows(board, MyResult(rank = 5, valueStr = "7:04.0", metric = "time", value = 424.0))
        assertEquals(listOf("Ana", "Ben", "Cat"), fifth.top.map { it.username })
        // Your row is the board's own fifth entry, keeping its 210 watts and value 424.0.
        assertEquals(LeaderEntry(5, "Me", "7:04.0", true, 210, null, 424.0, "time"), fifth.me)
        // Off the fetched board, a power result names you and rounds its watts.
        val off = boardRows(board.take(3), MyResult(rank = 9, valueStr = "213 W", metric = "power", value = 212.6), myName = "Sam")
        // 212.6 watts round to 213.
        assertEquals("Sam" to 213, off.me!!.username to off.me!!.averageWatts)

        val club = Color.Blue
        val lead = Color.Green
        val leader = LeaderEntry(1, "Ana", value = 420.0, metric = "time", averageWatts = 250)
        val behind = boardGap(LeaderEntry(2, "Ben", value = 441.0, metric = "time"), leader, club, lead)!!
        // For time the fraction is leader over yours, 420 / 441 ≈ 0.952, and the 441 − 420 = 21
        // second gap takes the club tint.
        assertEquals(420 / 441.0, behind.fraction, 1e-9)
        assertEquals("+21.0 s" to club, behind.text to behind.tint)
        // The leader against itself fills the bar, has no gap text and takes the lead tint.
        assertEquals(Triple(1.0, null, lead), boardGap(leader, leader, club, lead)!!.let { Triple(it.fraction, it.text, it.tint) })
        // Without a shared metric the watts are compared.
        val watts = boardGap(LeaderEntry(3, "Cat", averageWatts = 200), leader, club, lead)!!
        // Watts compare as yours over the leader's, 200 / 250 = 0.8, with 200 − 250 written as −50
        // W.
        assertEquals(0.8 to "−50 W", watts.fraction to watts.text)
        // With neither a value nor watts there is no gap; with no leader there is none either.
        assertNull(boardGap(LeaderEntry(3, "Cat"), leader, club, lead))
        assertNull(boardGap(leader, null, club, lead))
    }

    @Test
    fun theWorkoutPageLinesReadTheScheduleTheResultAndTheRules() {
        val mine = LeaderEntry(2, "Me", "7:29.5")
        val upcoming = ClubSeriesEntry(ScheduleState.Upcoming, at("11T09:00"), null)
        // An upcoming entry shows its opening the next day as tomorrow, muted, with false as the
        // third value; with no opening time there is no line.
        assertEquals(Triple("opens tomorrow 09:00", Tone.Muted, false), neighbourLine(upcoming, mine, now, utc))
        assertNull(neighbourLine(upcoming.copy(opensAt = null), mine, now, utc))
        val closingToday = ClubSeriesEntry(ScheduleState.Open, null, at("10T18:00"))
        assertEquals(Triple("until today 18:00", Tone.Soon, true), neighbourLine(closingToday, null, now, utc))
        // With your own result the line leads with it and its tone changes from Soon to Done.
        assertEquals(Triple("You ✓ 7:29.5 · until today 18:00", Tone.Done, true), neighbourLine(closingToday, mine, now, utc))
        val closed = ClubSeriesEntry(ScheduleState.Closed, null, at("09T18:00"))
        assertEquals(Triple("closed yesterday 18:00", Tone.Muted, false), neighbourLine(closed, null, now, utc))
        // No entry gives no line.
        assertNull(neighbourLine(null, null, now, utc))

        val intervals = ClubWorkoutItem(
            id = UUID.randomUUID(), title = "Intervals", doneCount = 3,
            blocks = listOf(
                Block(SegmentRole.WarmUp, Duration.Time(300)),
                Block(work = Duration.Distance(500), rest = Duration.Time(90), repeats = 4, target = Target(pbOffset = 2.0)),
            ),
        )
        // The warm-up is left out of the plan text and the 90 s rest reads 1:30; with no scoring
        // rule the default wording appears, and 3 of 12 comes from doneCount and the member count.
        assertEquals("4 × 500 m @ PB+2.0 / 1:30 rest · 2:02.0 /500 m · Fastest time · 3 of 12 have", clubWorkoutMetaLine(intervals, 12, 1200))
        assertEquals(
            "4 × 500 m @ PB+2.0 / 1:30 rest · Your best counts.",
            clubWorkoutMetaLine(intervals.copy(scoringRule = "Your best counts."), 12, null, donePercent = 25),
        )

        // A note appears only when the first erg is set and differs from the second.
        assertEquals("This club counts SkiErg results only", wrongErgNote(ErgType.Skierg, ErgType.Rower))
        assertNull(wrongErgNote(ErgType.Rower, ErgType.Rower))
        assertNull(wrongErgNote(null, ErgType.Rower))

        val race = intervals.copy(kind = ClubWorkoutItem.GRAND_PRIX_KIND, gameRaw = buildJsonObject { put("code", "A7") })
        // A grand-prix card with no counting rule falls back to text built from the game's code; a
        // given rule wins, and a plain card gives an empty string.
        assertEquals(ClubWorkoutItem.grandPrixCountingFallback("A7"), raceCountingRule(race))
        assertEquals("Best of three.", raceCountingRule(race.copy(countingRule = "Best of three.")))
        assertEquals("", raceCountingRule(intervals))
    }

    @Test
    fun aSeriesPlaceSaysWhenItTurnsUpAndWhetherYouDidIt() {
        // Each place is the second of five in one series, with the given state and window.
        fun place(state: String, opens: Instant? = null, closes: Instant? = null, mine: MyResult? = null, available: Boolean = true) =
            ClubWorkoutItem(
                id = UUID.randomUUID(), title = "P", available = available, myResult = mine,
                series = listOf(SeriesPlacement(series, "Ladder", 2, 5, opens, closes, stateRaw = state)),
            )
        val fetched = mapOf<UUID, LeaderEntry>()
        fun facts(w: ClubWorkoutItem, current: Boolean = false, own: Map<UUID, LeaderEntry> = fetched) =
            placeOverview(w, series, current, own, now, utc).facts

        // An upcoming place shows when it opens, never a result.
        val upcoming = place("upcoming", opens = at("12T07:00"))
        // For an upcoming place the fetched result is ignored, while position comes from the
        // placement.
        val overview = placeOverview(upcoming, series, false, mapOf(upcoming.id to LeaderEntry(1, "Me", "7:00.0")), now, utc)
        // Two days ahead the opening is named by weekday rather than called tomorrow.
        assertEquals(listOf(Fact("Opens Thu at 07:00")), overview.facts)
        assertEquals(2 to true, overview.position to overview.upcoming)
        // A closed place with a done result lists both the state and your time.
        assertEquals(listOf(Fact("Closed"), Fact("You ✓ 7:29.5", Tone.Done)), facts(place("closed", mine = MyResult(1, "7:29.5", done = true))))
        // A result the list carries but not done hides the fetched one.
        val undone = place("closed", mine = MyResult(1, "7:29.5", done = false))
        assertEquals(listOf(Fact("Closed")), facts(undone, own = mapOf(undone.id to LeaderEntry(1, "Me", "7:29.5"))))
        val fetchedOnly = place("open")
        // With no result in the list, the fetched own entry is shown.
        assertEquals(listOf(Fact("You ✓ 6:59.0", Tone.Done)), facts(fetchedOnly, own = mapOf(fetchedOnly.id to LeaderEntry(1, "Me", "6:59.0"))))
        // For the current place, closing the same day gives Soon and closing the next day gives
        // Current.
        assertEquals(listOf(Fact("Until today at 18:00", Tone.Soon)), facts(place("open", closes = at("10T18:00")), current = true))
        assertEquals(listOf(Fact("Until tomorrow at 18:00", Tone.Current)), facts(place("open", closes = at("11T18:00")), current = true))
        // The always state reads as Open.
        assertEquals(listOf(Fact("Open")), facts(place("always")))
        val unplaced = ClubWorkoutItem(id = UUID.randomUUID(), title = "Off", available = false)
        // An item with no placement that is not available reads Not open, even with no fetched
        // map.
        assertEquals(listOf(Fact("Not open")), placeOverview(unplaced, series, false, null, now, utc).facts)
    }

    @Test
    fun adminWordingCountsEffortsAndTheResultsAnEditLeavesBehind() {
        // Zero reads as No efforts, one is singular, more are plural.
        assertEquals(listOf("No efforts", "1 effort", "3 efforts"), listOf(0, 1, 3).map(::effortsLabel))
        val edit = ClubWorkoutEdit(workout = item(), losing = 1, whatChanged = "The pieces change.")
        // The message starts with whatChanged, then a blank line, then the count of results lost,
        // singular for one and plural otherwise.
        assertTrue(decisionMessage(edit).startsWith("The pieces change.\n\nThe 1 result already on the board"))
        assertTrue(decisionMessage(edit.copy(losing = 3)).contains("The 3 results already on the board"))
    }
}
