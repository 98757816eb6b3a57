package app.zenmerex.android.app

import app.zenmerex.android.ui.library.WorkoutListRow

/** Deletes the row locally, then through sync, and reloads the list.
 * A failed local delete is ignored. */
internal suspend fun deleteWorkoutRow(scope: RealmScope, row: WorkoutListRow, model: WorkoutsTabModel) {
    runCatching { scope.templates.delete(row.id) }
    // Runs even if the local delete threw; a throw here skips the reload.
    scope.sync.deleteTemplate(row.id)
    model.reload()
}
