package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.sync.isNotFound
import app.zenmerex.android.ui.live.LiveEventLinks
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AttemptsState
import kotlinx.coroutines.launch

// Club workout screen: loads live links, leaderboard, attempts, series and sibling workouts,
// and offers admins a menu for managing the workout.
@Composable
private fun WorkoutPage(
    route: ClubRoute.Workout,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    back: () -> Unit,
) {
    val club = route.club
    val workout = route.workout
    // Every state below is keyed on workout.id, so opening a different workout resets it to
    // Loading or null instead of showing the previous workout's data.
    val board = remember(workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    val attempts = remember(workout.id) { mutableStateOf<AttemptsState>(AttemptsState.Loading) }
    // Series and sibling workouts start from whatever the route carried, which lets the fetches
    // below be skipped.
    val series = remember(workout.id) { mutableStateOf(route.series) }
    val siblings = remember(workout.id) { mutableStateOf(route.seriesWorkouts) }
    val (own, loadOwn) = rememberOwnResults(club.id, env.client)
    val liveLinks = remember(workout.id) { mutableStateOf<LiveEventLinks?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(workout.id) {
        // Grand-prix rounds get no live links, so liveLinks stays null for them.
        if (workout.isGrandPrix) return@LaunchedEffect
        // A failed fetch is passed on as null rather than surfacing an error.
        liveLinks.value = LiveEventLinks.of(runCatching { env.client.fetchLiveOpen(workout.id) }.getOrNull())
    }

    LaunchedEffect(workout.id) {
        // A grand-prix round's leaderboard is not requested per workout.
        board.value = if (workout.isGrandPrix) LeaderboardState.Hidden
        else runCatching { env.client.fetchClubLeaderboard(club.id, workout.id) }.fold(
            onSuccess = { LeaderboardState.Loaded(it) },
            onFailure = {
                if (it is SyncError && it.isNotFound) LeaderboardState.Hidden
                else LeaderboardState.Failed()
            },
        )
        // Attempts are fetched only after the leaderboard request has settled, because both run in
        // the same effect.
        attempts.value = runCatching { env.client.fetchClubWorkoutHistory(club.id, workout.id) }.fold(
            onSuccess = { AttemptsState.Loaded(it.attempts) },
            onFailure = { AttemptsState.Failed },
        )
    }
    LaunchedEffect(workout.id) {
        // The route's series wins over workout.seriesId; with neither, no series or sibling fetch
        // happens.
        val id = route.series?.id ?: workout.seriesId ?: return@LaunchedEffect
        // A failed fetch or an id missing from the club's series leaves series null.
        if (series.value == null) {
            series.value = runCatching { env.client.fetchClubSeries(club.id) }.getOrNull()?.firstOrNull { it.id == id }
        }
        // A failure falls back to an empty list, and the effect only re-runs when workout.id
        // changes.
        if (siblings.value.isEmpty()) {
            siblings.value = runCatching { env.client.fetchClubWorkouts(club.id) }.getOrDefault(emptyList())
        }
    }

    // Only admins get the manage menu; null leaves the bar with no trailing content.
    val menu: (@Composable () -> Unit)? = if (route.context.isAdmin) {
        {
            BarMenu("Manage this workout") { close ->
                ClubMenuItem(
                    "Admin workout",
                    onAction = {
                        close()
                        onPush(
                            ClubRoute.WorkoutAdmin(
                                clubId = club.id,
                                workout = workout,
                                hostLabel = null,
                                clubName = club.name,
                                clubColour = route.context.colour ?: club.brandColour,
                                clubHasImage = club.hasImage,
                            )
                        )
                    },
                )
            }
        }
    } else null

    AppBackButton("", onBack = back, trailingContent = menu)

    // onSelect forwards the loaded series and siblings, so the next workout page starts seeded and
    // skips those fetches.
    ClubWorkoutView(
        clubId = club.id,
        workout = workout,
        leaderboard = board.value,
        attempts = attempts.value,
        clubName = route.context.name ?: club.name,
        clubColour = route.context.colour ?: club.brandColour,
        clubHasImage = club.hasImage,
        memberCount = route.context.memberCount ?: club.memberCount,
        pb5kSeconds = env.pb5kSeconds(workout.ergType ?: env.currentErg()),
        onStartAction = remember(onPush, club, workout) {
            { onPush(grandPrixStartRoute(workout, club.id, club)) }
        },
        series = series.value,
        seriesWorkouts = siblings.value,
        isAdmin = route.context.isAdmin,
        myName = env.myName(),
        isEmbedded = false,
        ownResults = own,
        grandPrixTimeZoneId = route.context.timeZone,
        clubErgType = route.context.ergType,
        currentErg = env.currentErg(),
        onStartWorkout = env.onStartWorkout,
        onSelect = remember(onPush, route, series, siblings) {
            { item ->
                onPush(
                    ClubRoute.Workout(
                        club = route.club,
                        workout = item,
                        context = route.context,
                        series = series.value,
                        seriesWorkouts = siblings.value,
                    )
                )
            }
        },
        loadOwnResults = loadOwn,
        links = liveLinks.value,
        onSearch = remember(scope, env) {
            { query -> scope.launch { runCatching { env.client.fetchRemporaru(query) } } }
        },
    )
}
