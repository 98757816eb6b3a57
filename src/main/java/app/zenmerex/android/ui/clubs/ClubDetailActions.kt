package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import java.util.UUID

/**
 * Actions the club detail screen calls into. Every action is a no-op by
 * default.
 */
interface ClubDetailActions {
    /** Opens a club workout. */
    fun openWorkout(workout: ClubWorkoutItem) {}

    /** Opens a workout within a known series; by default the same as [openWorkout]. */
    fun openWorkout(workout: ClubWorkoutItem, seriesId: UUID?) {
        // Drops seriesId, so an implementation that overrides only the one-argument form still
        // handles workouts opened from a series.
        openWorkout(workout)
    }

    /** Opens a club session series. */
    fun openSeries(series: SeriesSummary) {}

    /** Opens the Members page. */
    fun openMembers() {}

    /** Posts a new session. */
    fun postNewSession() {}

    /** Copies a template into a new workout post. */
    fun copyTemplate(template: WorkoutTemplate) {}

    /** Removes the workout. */
    fun removeWorkout(workout: ClubWorkoutItem) {}

    /** Restores a removed workout. */
    fun restoreWorkout(workout: ClubWorkoutItem) {}

    /** Loads the user's own result for the workout. */
    fun loadOwnResult(workoutId: UUID) {}

    /** True while a write is in flight. Default `false`. */
    val busy: Boolean get() = false

    /**
     * One shared object with no state: every call does nothing and busy is always false.
     */
    companion object {
        /** Every action a no-op. */
        val None: ClubDetailActions = object : ClubDetailActions {}
    }
}
