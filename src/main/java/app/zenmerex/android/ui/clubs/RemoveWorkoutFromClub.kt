package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem

private suspend fun removeWorkoutFromClub(env: ClubsEnvironment, club: ClubSummary, workout: ClubWorkoutItem,
                                          removed: MutableState<List<ClubWorkoutItem>>) {
    env.client.deleteClubWorkout(club.id, workout.id)
    // Runs only after a successful delete. Dropping any same-id entry first keeps a single copy,
    // placed last.
    removed.value = removed.value.filterNot { it.id == workout.id } + workout
}
