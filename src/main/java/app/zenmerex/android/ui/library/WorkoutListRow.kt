package app.zenmerex.android.ui.library

import java.util.UUID

/** One row of the workouts list: the workout it stands for and its title. */
data class WorkoutListRow(val id: UUID, val title: String)
