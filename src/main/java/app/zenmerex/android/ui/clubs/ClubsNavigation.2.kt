package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppDropdownMenu
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Lucide
import java.util.UUID
import kotlinx.coroutines.launch

// Routing of club admin destinations, the bar menu with an overflow dropdown,
// and the loader that fetches results per id.

@Composable
private fun BarMenu(
    label: String,
    content: @Composable (close: () -> Unit) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        AppBarButton(Lucide.Ellipsis, label, { open = true })
        AppDropdownMenu(open, { open = false }) {
            // Each menu item gets this close callback so picking it can dismiss the dropdown.
            content { open = false }
        }
    }
}

/// Loads results into a shared map, fetching each id at most once per club.
@Composable
private fun rememberOwnResults(
    clubId: UUID,
    client: SyncClient
): Pair<Map<UUID, LeaderEntry>, (UUID) -> Unit> {
    // Keyed on clubId, so switching club starts with an empty map and a fresh set of asked ids.
    val results = remember(clubId) { mutableStateMapOf<UUID, LeaderEntry>() }
    val asked = remember(clubId) { mutableSetOf<UUID>() }
    val scope = rememberCoroutineScope()
    // The id is recorded before the fetch is launched, so repeat calls for it, even while it is in
    // flight, launch nothing.
    val load: (UUID) -> Unit = remember(asked, scope, client, clubId, results) {
        { id: UUID ->
            if (asked.add(id)) {
                // Runs in the composition's scope, so the fetch is cancelled when this leaves
                // composition.
                scope.launch { loadOwnResults(client, clubId, id, results) }
            }
        }
    }
    return results to load
}

/**
 * Only valid while the top route is ClubRoute.Admin; any other route makes the cast throw.
 */
private fun clubStackPageDestination(onPush: (ClubRoute) -> Unit, route: ClubRoute, dest: ClubAdminDestination) {
    onPush(
        when (dest) {
            is ClubAdminDestination.Members -> ClubRoute.Members((route as ClubRoute.Admin).club, dest.detail, true)
            is ClubAdminDestination.Requests -> ClubRoute.AdminRequests((route as ClubRoute.Admin).club, dest.requests)
            is ClubAdminDestination.Workouts -> ClubRoute.AdminWorkouts((route as ClubRoute.Admin).club, dest.workouts, (route as ClubRoute.Admin).context)
            ClubAdminDestination.SeriesList -> ClubRoute.AdminSeriesList((route as ClubRoute.Admin).club, (route as ClubRoute.Admin).context)
            is ClubAdminDestination.TimeZone -> ClubRoute.AdminTimeZone((route as ClubRoute.Admin).club, dest.current)
            is ClubAdminDestination.Colour -> ClubRoute.AdminColour((route as ClubRoute.Admin).club, dest.current)
            ClubAdminDestination.Invites -> ClubRoute.AdminInvites((route as ClubRoute.Admin).club)
            ClubAdminDestination.Pulse -> ClubRoute.AdminPulse((route as ClubRoute.Admin).club)
            ClubAdminDestination.History -> ClubRoute.AdminHistory((route as ClubRoute.Admin).club)
        }
    )
}

private fun clubStackPageCreating(creating: MutableState<Boolean>): Boolean = creating.value

private fun setClubStackPageCreating(creating: MutableState<Boolean>, value: Boolean) {
    creating.value = value
}

/**
 * The current route must be ClubRoute.AdminSeriesList, or the cast throws.
 */
private fun clubStackPageSeries(onPush: (ClubRoute) -> Unit, route: ClubRoute, series: SeriesSummary, workouts: List<ClubWorkoutItem>) {
    onPush(ClubRoute.AdminSeries((route as ClubRoute.AdminSeriesList).club, series, workouts, (route as ClubRoute.AdminSeriesList).context))
}

/**
 * The current route must be ClubRoute.AdminWorkouts, or the cast throws.
 */
private fun clubStackPageWorkout(onPush: (ClubRoute) -> Unit, route: ClubRoute, item: ClubWorkoutItem) {
    onPush(ClubRoute.AdminWorkout((route as ClubRoute.AdminWorkouts).club, item, (route as ClubRoute.AdminWorkouts).context))
}

/**
 * Replaces the top AdminWorkout route instead of pushing, so the stack depth stays the same while
 * the draft changes.
 */
private fun clubStackPageDraft(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute, draft: WorkoutTemplate) {
    onReplaceTop((route as ClubRoute.AdminWorkout).copy(draft = draft))
}

/**
 * Same replacement as above, with the draft set to null.
 */
private fun clubStackPageClearDraft(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute) {
    onReplaceTop((route as ClubRoute.AdminWorkout).copy(draft = null))
}
