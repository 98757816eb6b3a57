package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenmerex.android.ui.shared.AppBackButton

// ---- Series board -------------------------------------------

@Composable
private fun SeriesPage(route: ClubRoute.Series, env: ClubsEnvironment, onPush: (ClubRoute) -> Unit, back: () -> Unit) {
    val club = route.club
    val seriesId = route.series.id
    // Keyed on seriesId, so switching series resets to Loading and reseeds workouts.
    var state by remember(seriesId) {
        mutableStateOf<SeriesBoardState>(SeriesBoardState.Loading)
    }
    // Club workouts, seeded from the route's list; fetched here only when that list is empty.
    var workouts by remember(seriesId) { mutableStateOf(route.workouts) }
    val (ownResults, loadOwn) = rememberOwnResults(route.club.id, env.client)
    LaunchedEffect(seriesId) {
        val board = runCatching { env.client.fetchSeriesBoard(club.id, route.series.id) }.getOrNull()
        // Any exception or null board shows Failed rather than leaving Loading.
        state = if (board != null) SeriesBoardState.Loaded(board.rows, board.series) else SeriesBoardState.Failed
        // The board is always fetched, but club workouts are fetched only when the route supplied
        // none.
        if (workouts.isNotEmpty()) return@LaunchedEffect
        // A failed workouts fetch leaves an empty list instead of aborting, and the board state is
        // already set by then.
        workouts = runCatching { env.client.fetchClubWorkouts(club.id) }.getOrElse { emptyList() }
    }
    // Prefer the series summary from the loaded board, else the route's.
    val summary = state.series ?: route.series
    AppBackButton("", back)
    ClubSeriesView(
        series = route.series,
        state = state,
        workouts = workouts,
        ownResults = ownResults,
        clubName = route.context.name ?: club.name,
        accent = route.context.colour ?: club.brandColour,
        tz = route.context.timeZone,
        pb5kSeconds = env.pb5kSeconds(env.currentErg()),
        isAdmin = route.context.isAdmin,
        onOpenWorkout = { w ->
            onPush(ClubRoute.Workout(club, w, route.context, summary, workouts.filter { entry(it, route.series.id) != null }))
        },
        loadOwnResults = loadOwn,
    )
}
