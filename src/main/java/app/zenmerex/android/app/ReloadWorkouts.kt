package app.zenmerex.android.app

/** Reloads the workouts tab. */
internal suspend fun reloadWorkouts(model: WorkoutsTabModel) {
    // Delegates entirely to the model; this wrapper adds no error handling.
    model.reload()
}
