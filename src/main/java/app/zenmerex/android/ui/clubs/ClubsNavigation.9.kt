package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.ClubSummary

// Entries of the bar menu on the admin series page.
@Composable
private fun AdminSeriesMenuContent(
    runner: AdminRunner,
    env: ClubsEnvironment,
    club: ClubSummary,
    route: ClubRoute.AdminSeries,
    onPop: () -> Unit,
    editingDetails: MutableState<Boolean>,
    confirmsDelete: MutableState<Boolean>,
    close: () -> Unit,
) {
    ClubMenuItem("Name and description", enabled = !runner.busy, onClick = {
        close()
        editingDetails.value = true
    })
    ClubMenuItem(
        "Archive series",
        enabled = !runner.busy,
        onClick = {
            close()
            runner.run({ env.clubs.archiveSeries(club.id, route.season.id, route.series.id) }, { onPop() })
        },
    )
    // A series that cannot be deleted keeps a visible but disabled, non-destructive entry whose
    // label points to archiving instead.
    val canDelete = route.series.canDelete
    ClubMenuItem(
        label = if (canDelete) "Delete series" else "Delete series — Has results — archive instead",
        destructive = canDelete,
        enabled = canDelete && !runner.busy,
        onClick = { close(); confirmsDelete.value = true },
    )
}

/**
 * The dialog flag is cleared before the delete is handed to runner, so the dialog closes whatever
 * the outcome.
 */
private fun confirmDeleteSeries(
    runner: AdminRunner,
    confirmsDelete: MutableState<Boolean>,
    env: ClubsEnvironment,
    club: ClubSummary,
    route: ClubRoute.AdminSeries,
    onPop: () -> Unit,
): () -> Unit = {
    confirmsDelete.value = false
    runner.run({ env.clubs.deleteSeries(club.id, route.season.id, route.series.id) }, { onPop() })
}

/**
 * The trailing Unit makes the lambda return Unit whatever onCreateClubWorkout returns. The made
 * workout replaces the top route rather than being pushed.
 */
private fun createWorkoutForSeries(env: ClubsEnvironment, club: ClubSummary, route: ClubRoute.AdminSeries, onReplaceTop: (ClubRoute) -> Unit) = { erg: ErgType ->
    env.onCreateClubWorkout(club, erg) { made ->
        onReplaceTop(route.copy(workout = made))
    }
    Unit
}

/**
 * Replaces the top route with the same series and no workout.
 */
private fun clearWorkout(route: ClubRoute.AdminSeries, onReplaceTop: (ClubRoute) -> Unit) = {
    onReplaceTop(route.copy(workout = null))
}
