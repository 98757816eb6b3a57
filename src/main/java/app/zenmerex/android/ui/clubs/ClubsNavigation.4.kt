package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem

// State accessors used by the club detail page.
private fun readDetailState(stateHolder: MutableState<ClubDetailState>): ClubDetailState = stateHolder.value
/**
 * Assigning value notifies Compose, so readers of this holder recompose.
 */
private fun writeDetailState(stateHolder: MutableState<ClubDetailState>, state: ClubDetailState) { stateHolder.value = state }
private fun readTemplates(holder: MutableState<List<WorkoutTemplate>>): List<WorkoutTemplate> = holder.value
private fun writeTemplates(holder: MutableState<List<WorkoutTemplate>>, list: List<WorkoutTemplate>) { holder.value = list }
private fun readReloads(holder: MutableState<Int>): Int = holder.value
private fun writeReloads(holder: MutableState<Int>, reloads: Int) { holder.value = reloads }
private fun readActivity(holder: MutableState<ClubActivity>): ClubActivity = holder.value
private fun writeActivity(holder: MutableState<ClubActivity>, activity: ClubActivity) { holder.value = activity }
private fun readConfirmsLeave(holder: MutableState<Boolean>): Boolean = holder.value
private fun writeConfirmsLeave(holder: MutableState<Boolean>, confirms: Boolean) { holder.value = confirms }
private fun readRemoved(holder: MutableState<List<ClubWorkoutItem>>): List<ClubWorkoutItem> = holder.value
private fun writeRemoved(holder: MutableState<List<ClubWorkoutItem>>, list: List<ClubWorkoutItem>) { holder.value = list }

/**
 * close runs before the Admin route is pushed, so whatever is open here is dismissed first and not
 * left behind the new page.
 */
private fun onAdminClick(close: () -> Unit, onPush: (ClubRoute) -> Unit, club: ClubSummary, context: ClubContext) { close(); onPush(ClubRoute.Admin(club, context)) }

// Dismisses the leave confirmation, then leaves the club and reports back once done.
private fun runLeave(runner: AdminRunner, confirmsLeave: MutableState<Boolean>, env: ClubsEnvironment, club: ClubSummary, onLeft: () -> Unit) {
    writeConfirmsLeave(confirmsLeave, false)
    // onLeft goes to the runner as its second callback instead of being called here, so it depends
    // on how the runner handles leaveClub rather than following right after the call starts.
    runner.run({ env.leaveClub(club) }, { onLeft() })
}
