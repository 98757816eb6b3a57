/*
 * Plain JUnit tests of seriesPlaces, placementLine and ClubSchedule.moment, with no UI or backend.
 * seriesPlaces is checked for which workouts in one series it keeps for members and for admins,
 * and in what order. placementLine and moment are checked for how they write places and times in a
 * club's time zone. A fixed now makes "opening already passed" repeatable.
 */
package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesPlacement
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

/** Which workouts a series shows, in what order, and how a place and its dates read in the club's zone. */
class SeriesPlacesTest {
    private val series = UUID.randomUUID()
    /**
     * This fixed instant is passed to seriesPlaces as the present.
     */
    private val now = Instant.parse("2026-03-10T12:00:00Z")

    /**
     * Builds a workout placed through its series list in this test's series, with place count 3,
     * no closing time and the server state given.
     */
    private fun placed(title: String, position: Int, state: String, opensAt: Instant? = null, hidden: Boolean = false) =
        ClubWorkoutItem(
            id = UUID.randomUUID(), title = title, hidden = hidden,
            series = listOf(SeriesPlacement(series, "Ladder", position, 3, opensAt, null, stateRaw = state)),
        )

    @Test
    fun membersSeeReleasedPlacesInOrderAdminsSeeAll() {
        val second = placed("Second", 2, "open")
        val first = placed("First", 1, "closed")
        val hidden = placed("Hidden", 3, "open", hidden = true)
        // The server still says upcoming, but its opening has passed.
        val late = placed("Late", 4, "upcoming", opensAt = now.minusSeconds(60))
        val waiting = placed("Waiting", 5, "upcoming", opensAt = now.plusSeconds(3600))
        // Placed only through the workout's own series fields.
        val own = ClubWorkoutItem(id = UUID.randomUUID(), title = "Own", seriesId = series, seriesPosition = 6, stateRaw = "open")
        val elsewhere = ClubWorkoutItem(id = UUID.randomUUID(), title = "Elsewhere")
        // The list is shuffled, so the expected order can only come from positions.
        val all = listOf(waiting, second, hidden, elsewhere, own, late, first)

        // For members, Hidden is dropped, Waiting is dropped because it opens an hour after now,
        // and Elsewhere is not in the series. Late stays even though its state says upcoming,
        // because it opened 60 s before now. Own stays, placed through its own fields. The order
        // follows positions 1, 2, 4, 6.
        assertEquals(listOf("First", "Second", "Late", "Own"), seriesPlaces(all, series, isAdmin = false, now = now).map { it.title })
        // Admins also see Hidden and Waiting, still in position order 1 to 6. Elsewhere stays out.
        assertEquals(
            listOf("First", "Second", "Hidden", "Late", "Waiting", "Own"),
            seriesPlaces(all, series, isAdmin = true, now = now).map { it.title },
        )
    }

    @Test
    fun placeLinesUseTheClubsZone() {
        val schedule = ClubSchedule.of("Pacific/Auckland")
        val p = SeriesPlacement(series, "Ladder", 2, 5, Instant.parse("2026-03-10T12:00:00Z"), Instant.parse("2026-03-13T12:00:00Z"))
        // Noon UTC is already the next day in Auckland.
        assertEquals("Place 2 of 5 · Wed 11 Mar – Sat 14 Mar", placementLine(p, schedule))
        // With no place count and no dates, the line falls back to the series' dates.
        assertEquals("Place 2 · The series' dates", placementLine(p.copy(placeCount = null, opensAt = null, closesAt = null), schedule))
        // In Auckland, now (9 Mar 12:00Z) is 10 Mar 01:00 and the moment is 11 Mar 01:00, so it
        // reads as tomorrow.
        assertEquals("tomorrow 01:00", schedule.moment(Instant.parse("2026-03-10T12:00:00Z"), Instant.parse("2026-03-09T12:00:00Z")))
        // A week ahead, with compact = false, it gives the weekday, the date and "at" the time.
        assertEquals("Tue 17 Mar at 01:00", schedule.moment(Instant.parse("2026-03-16T12:00:00Z"), Instant.parse("2026-03-09T12:00:00Z"), compact = false))
    }
}
