/*
 * Creates the workout in the summary's club and hands the result to the authoring callback if one
 * is set; failures are dropped silently.
 */
package app.zenmerex.android.app

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary

internal suspend fun saveClubWorkout(realm: RealmScope, summary: ClubSummary, template: WorkoutTemplate, authoring: ClubAuthoring) {
    runCatching { realm.client.createClubWorkout(summary.id, template) }.getOrNull()?.let { authoring.onCreated?.invoke(it) }
}
