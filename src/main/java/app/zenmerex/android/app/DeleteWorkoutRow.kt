package app.zenmerex.android.app

import app.zenmerex.android.ui.library.WorkoutListRow

/** Deletes the row locally, then through sync, and reloads the list.
 * A failed local delete is ignored. */
internal suspend fun deleteWorkoutRow(realm: RealmScope, row: WorkoutListRow, model: WorkoutsTabModel) {
    runCatching { realm.templates.delete(row.id) }
    // Runs even if the local delete threw; a throw here skips the reload.
    realm.sync.deleteTemplate(row.id)
    model.reload()
}
