/*
 * Lists the places the club admin screen can open, as a sealed set so a when over them can cover
 * every case; the object cases carry nothing, while each class case carries the data its screen
 * starts from.
 */
package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.JoinRequest

/** Destinations reachable from the club admin screen. */
sealed interface ClubAdminDestination {
    data object Invites : ClubAdminDestination
    data object History : ClubAdminDestination
    data object Pulse : ClubAdminDestination
    data object SeriesList : ClubAdminDestination
    data class Requests(val requests: List<JoinRequest>) : ClubAdminDestination
    data class Workouts(val workouts: List<ClubWorkoutItem>) : ClubAdminDestination
    data class Members(val detail: ClubDetail?) : ClubAdminDestination
    /**
     * TimeZone always carries a zone string, while Colour below may be opened with a null current
     * value.
     */
    data class TimeZone(val current: String) : ClubAdminDestination
    data class Colour(val current: String?) : ClubAdminDestination
}
