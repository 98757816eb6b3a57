/*
 * Describes each club screen as a value: every variant of the sealed ClubRoute carries the
 * ClubSummary it belongs to, plus whatever data that screen is opened with. Because the variants
 * are data classes, two routes are equal when all their fields are equal, and copy can derive a
 * changed route. Since the interface is sealed, a when over ClubRoute can cover every variant
 * without an else branch.
 */
package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SeriesSummary

internal sealed interface ClubRoute {
    /**
     * Declared on the interface so code can read the club from any route without matching on its
     * variant.
     */
    val club: ClubSummary

    data class Detail(override val club: ClubSummary) : ClubRoute

    /**
     * Holds a nullable detail alongside a separate loaded flag, so the route records its loaded
     * state apart from whether detail is present.
     */
    data class Members(
        override val club: ClubSummary,
        val detail: ClubDetail?,
        val loaded: Boolean
    ) : ClubRoute

    data class Admin(
        override val club: ClubSummary,
        val context: ClubContext = ClubContext()
    ) : ClubRoute

    data class AdminRequests(
        override val club: ClubSummary,
        val requests: List<JoinRequest>
    ) : ClubRoute

    data class AdminInvites(override val club: ClubSummary) : ClubRoute

    /**
     * current is nullable here, unlike in AdminTimeZone, so this route can be opened with no
     * colour set.
     */
    data class AdminColour(
        override val club: ClubSummary,
        val current: String?
    ) : ClubRoute

    data class AdminTimeZone(
        override val club: ClubSummary,
        val current: String
    ) : ClubRoute

    data class AdminHistory(override val club: ClubSummary) : ClubRoute

    data class AdminWorkouts(
        override val club: ClubSummary,
        val workouts: List<ClubWorkoutItem>,
        val context: ClubContext = ClubContext()
    ) : ClubRoute

    data class AdminWorkout(
        override val club: ClubSummary,
        val workout: ClubWorkoutItem,
        val context: ClubContext = ClubContext(),
        val edited: WorkoutTemplate? = null
    ) : ClubRoute

    data class AdminSeriesList(
        override val club: ClubSummary,
        val context: ClubContext = ClubContext()
    ) : ClubRoute

    data class AdminSeries(
        override val club: ClubSummary,
        val series: SeriesSummary,
        val workouts: List<ClubWorkoutItem>,
        val context: ClubContext = ClubContext(),
        val created: ClubWorkoutItem? = null
    ) : ClubRoute

    data class AdminPulse(override val club: ClubSummary) : ClubRoute

    data class Series(
        override val club: ClubSummary,
        val series: SeriesSummary,
        val context: ClubContext = ClubContext(),
        val workouts: List<ClubWorkoutItem> = emptyList()
    ) : ClubRoute

    /**
     * series and seriesWorkouts default to null and an empty list, so a Workout can be built from
     * only the club and the workout.
     */
    data class Workout(
        override val club: ClubSummary,
        val workout: ClubWorkoutItem,
        val context: ClubContext = ClubContext(),
        val series: SeriesSummary? = null,
        val seriesWorkouts: List<ClubWorkoutItem> = emptyList()
    ) : ClubRoute

    data class Board(
        override val club: ClubSummary,
        val workout: ClubWorkoutItem
    ) : ClubRoute
}
