package app.zenmerex.android.app

/** Reloads the workouts tab. */
private suspend fun reloadWorkouts(model: WorkoutsTabModel) {
    // Delegates entirely to the model; this wrapper adds no error handling.
    model.reload()
}
