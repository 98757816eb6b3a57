package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem

private suspend fun restoreWorkoutToClub(env: ClubsEnvironment, club: ClubSummary, workout: ClubWorkoutItem,
                                         state: MutableState<ClubDetailState>,
                                         removed: MutableState<List<ClubWorkoutItem>>) {
    // If the restore throws, both the shown list and the removed list stay unchanged.
    val back = env.client.restoreClubWorkout(club.id, workout.id)
    (state.value as? ClubDetailState.Loaded)?.let { l ->
        state.value = l.copy(workouts = reinserting(back, l.workouts))
    }
    // Cleared even when the state was not Loaded and nothing was reinserted.
    removed.value = removed.value.filterNot { it.id == workout.id }
}
