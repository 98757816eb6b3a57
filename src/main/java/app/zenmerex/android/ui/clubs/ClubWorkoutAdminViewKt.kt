package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.sync.ClubWorkoutEditMode
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

@Composable
fun ClubWorkoutAdminView(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    workout: ClubWorkoutItem
) {
    var pendingEdit by remember { mutableStateOf<Pair<WorkoutTemplate, ClubWorkoutEdit>?>(null) }
    // Keyed on workout, so a new workout argument discards any locally saved copy.
    var fresh by remember(workout) { mutableStateOf(workout) }
    var fetchedSeries by remember { mutableStateOf<List<SeriesSummary>>(emptyList()) }
    var editing by remember { mutableStateOf<UUID?>(null) }
    var adding by remember { mutableStateOf<UUID?>(null) }
    var refreshes by remember { mutableStateOf(0) }
    val shownSeries = fetchedSeries

    fun summary(id: UUID) = seriesSummary(id, shownSeries)

    // Save an edit with the chosen scope; a decision request is kept pending for the user.
    fun save(draft: WorkoutTemplate, mode: ClubWorkoutEditMode) {
        // Cleared first so an old decision prompt never outlives a new save; it returns only if
        // this result asks again.
        pendingEdit = null
        val api = client ?: return
        runner.run({
            val result = api.editClubWorkout(clubId, workout.id, draft, mode)
            // A "copied" outcome leaves fresh as it was; any other result that needs no decision
            // replaces it.
            if (result.needsDecision) pendingEdit = draft to result
            else if (result.outcome != "copied") fresh = result.workout
        }, { refreshes++ })
    }
}
