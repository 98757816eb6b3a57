package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient

/** What the club screens need from the app around them. */
class ClubsEnvironment(
    val client: SyncClient,
    val onOpenUrl: (String) -> Unit,
    /** Your 5k time in seconds on an erg, when known. */
    val pb5kSeconds: (ErgType?) -> Int?,
    /** The erg set up now, or null when none is. */
    val currentErg: () -> ErgType?,
    val myTemplates: suspend () -> List<WorkoutTemplate>,
    val myName: () -> String?,
    val onPostNewSession: (ClubSummary) -> Unit,
    val onStartWorkout: ((WorkoutTemplate, EffortAdjustment?) -> Unit)?,
    /** Opens the editor on a club workout; the edited template comes back through the last argument. */
    val onEditClubWorkout: (ClubSummary, WorkoutTemplate, (WorkoutTemplate) -> Unit) -> Unit,
    /** Builds a new club workout for an erg; the made workout comes back through the last argument. */
    val onCreateClubWorkout: (ClubSummary, ErgType, (ClubWorkoutItem) -> Unit) -> Unit,
)
