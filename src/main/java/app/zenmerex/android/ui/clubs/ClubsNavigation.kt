package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.appGround
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus

/**
 * One page of the clubs stack: the AppBackButton (with the optional trailing
 * bar action) plus the destination view. Each destination view is rendered
 * from the caller's live model; `route` is the only source of truth.
 */
@Composable
fun ClubStackPage(
    route: ClubRoute,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    onPop: () -> Unit,
    onLeft: () -> Unit,
    modifier: Modifier = Modifier,
    backLabel: String? = null,
    onReplaceTop: (ClubRoute) -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxSize().appGround(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (route) {
            is ClubRoute.Detail -> DetailPage(route, env, onPush, onLeft, onPop)
            is ClubRoute.Workout -> WorkoutPage(route, env, onPush, onPop)
            is ClubRoute.Board -> BoardPage(route, env, onPop)
            is ClubRoute.Series -> SeriesPage(route, env, onPush, onPop)
            is ClubRoute.Admin -> {
                // Admin pages pass an empty back label. Only Members labels its back button with
                // the club name.
                AppBackButton("", onPop)
                // Routes pushed from the admin menu reuse this club and context, so their colour,
                // title and time zone defaults match this page. The colour falls back to the
                // club's brand colour when the context sets none.
                ClubAdminView(
                    clubId = route.club.id,
                    clubName = route.club.name,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    onDestination = { destination ->
                        onPush(destination.route(route.club, route.context))
                    },
                    onOpenUrl = env.onOpenUrl,
                )
            }
            is ClubRoute.AdminTimeZone -> {
                AppBackButton("", onPop)
                // The zone shown first is the one carried in the route, so this view needs no load
                // before it draws.
                ClubTimeZoneView(
                    route.club.id,
                    route.club.name,
                    route.current,
                    client = env.client,
                )
            }
            is ClubRoute.Members -> {
                AppBackButton(route.club.name, onPop)
                // detail stays null until the club detail has loaded. Until then the count falls
                // back to the club summary and admin rights to its role string, so the page can
                // render while members is still null.
                val d = route.detail
                ClubMembersView(
                    clubId = route.club.id,
                    clubName = route.club.name,
                    members = d?.members,
                    memberCount = d?.memberCount ?: route.club.memberCount,
                    isAdmin = d?.isAdmin ?: (route.club.role == "admin"),
                    loaded = route.loaded,
                    client = env.client,
                )
            }
            is ClubRoute.AdminColour -> {
                AppBackButton("", onPop)
                ClubColourView(
                    route.club.id,
                    route.club.name,
                    route.current,
                    client = env.client,
                )
            }
            is ClubRoute.AdminPulse -> {
                AppBackButton("", onPop)
                ClubPulseView(route.club.id, route.club.name, client = env.client)
            }
            is ClubRoute.AdminHistory -> {
                AppBackButton("", onPop)
                ClubHistoryView(route.club.id, route.club.name, client = env.client)
            }
            is ClubRoute.AdminInvites -> {
                AppBackButton("", onPop)
                ClubInvitesView(route.club.id, route.club.name, client = env.client)
            }
            is ClubRoute.AdminRequests -> {
                AppBackButton("", onPop)
                ClubRequestsView(
                    route.club.id,
                    route.club.name,
                    route.requests,
                    client = env.client,
                )
            }
            is ClubRoute.AdminSeriesList -> {
                // The + action only raises the creating flag; the list view
                // runs the create flow itself.
                var creating by remember { mutableStateOf(false) }
                // The creating flag is held by remember in this branch, so it starts false again
                // whenever this page leaves composition and comes back.
                AppBackButton("", onPop) {
                    AppBarButton(
                        Lucide.Plus,
                        "New series",
                        onClick = { creating = true },
                    )
                }
                // A created series is pushed one level deeper through seriesListReturn. Its
                // VoloAdmin carries this context's default title, colour and time zone.
                ClubSeriesListView(
                    clubId = route.club.id,
                    clubName = route.club.name,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    onSeriesCreated = { series, workouts ->
                        val admin = VoloAdmin(
                            series,
                            workouts,
                            route.context.defaultTitle,
                            route.context.colour,
                            route.context.timeZone,
                        )
                        onPush(route.seriesListReturn.seriesDeeper(route.club, admin))
                    },
                    creating = creating,
                    onCreatingChange = { creating = it },
                    defaultTimeZone = route.context.timeZone,
                )
            }
            is ClubRoute.AdminSeries -> AdminSeriesPage(route, env, onPop, onPop, onReplaceTop)
            is ClubRoute.AdminWorkouts -> {
                // Both the + bar action and the list's own new-workout entry
                // start a new session for this club.
                AppBackButton("", onPop) {
                    AppBarButton(
                        Lucide.Plus,
                        "New workout",
                        onClick = { env.onPostNewSession(route.club) },
                    )
                }
                // Rows come from the workouts list the route was built with; nothing is refetched
                // here. Selecting a row pushes an AdminWorkout that keeps the same club and
                // context.
                ClubWorkoutsAdminList(
                    clubName = route.club.name,
                    workouts = route.workouts,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    onWorkoutSelected = { w ->
                        onPush(ClubRoute.AdminWorkout(route.club, w, route.context))
                    },
                    onNewWorkout = { env.onPostNewSession(route.club) },
                )
            }
            is ClubRoute.AdminWorkout -> {
                AppBackButton("", onPop)
                // Saving swaps the top entry for a copy holding the applied edit instead of
                // pushing. The stack depth stays the same, and back still leads to the page below.
                ClubWorkoutAdminView(
                    clubId = route.club.id,
                    workout = route.workout,
                    clubName = route.club.name,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    onOpenUrl = env.onOpenUrl,
                    profilePb5KSecondsForErgType = env.pb5kSeconds(route.workout.ergType),
                    defaultTimeZone = route.context.timeZone,
                    onSave = { edited ->
                        env.onEditClubWorkout(route.club, edited) { applied ->
                            // Stay on this workout, now carrying the applied edit.
                            onReplaceTop(route.copy(edited = applied))
                        }
                    },
                    edited = route.edited,
                    // Once deleted, go back to the workouts list.
                    onDeleted = { onReplaceTop(ClubRoute.AdminWorkouts(route.club, route.workouts, route.context)) },
                )
            }
        }
    }
}

/** Reason shown when a row can't be deleted: a row can only be deleted when it has no results. */
const val CANNOT_DELETE_REASON = "Has results \u2014 archive instead"
