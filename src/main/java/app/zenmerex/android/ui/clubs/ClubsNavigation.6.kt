package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenmerex.android.ui.shared.AppBackButton

@Composable
private fun BoardPage(
    route: ClubRoute.Board,
    env: ClubsEnvironment,
    back: () -> Unit,
) {
    // Keyed on the workout id so that switching workouts resets to Loading instead of showing the
    // previous leaderboard.
    var board by remember(route.workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    // Any failure while fetching the leaderboard ends in the failed state.
    LaunchedEffect(route.workout.id) {
        board = runCatching { env.client.fetchClubLeaderboard(route.club.id, route.workout.id) }
            .fold({ LeaderboardState.Loaded(it) }, { LeaderboardState.Failed() })
    }
    AppBackButton("", back)
    // A workout with no erg type uses the personal best for the current erg.
    ClubWorkoutLeaderboardView(
        route.workout,
        board,
        clubName = route.club.name,
        memberCount = route.club.memberCount,
        pb5kSeconds = env.pb5kSeconds(route.workout.ergType ?: env.currentErg()),
    )
}
