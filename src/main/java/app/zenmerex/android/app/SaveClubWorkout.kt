package app.zenmerex.android.app

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary

internal suspend fun saveClubWorkout(scope: RealmScope, summary: ClubSummary, template: WorkoutTemplate, authoring: ClubAuthoring) {
    // A failed create is swallowed and onCreated is skipped; onCreated itself may be null.
    runCatching { scope.client.createClubWorkout(summary.id, template) }.getOrNull()?.let { authoring.onCreated?.invoke(it) }
}
