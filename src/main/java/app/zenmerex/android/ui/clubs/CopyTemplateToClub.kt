package app.zenmerex.android.ui.clubs

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubSummary

/** Shares one of the user's templates into this club. */
internal suspend fun copyTemplateToClub(
    env: ClubsEnvironment,
    club: ClubSummary,
    template: WorkoutTemplate,
) {
    // Only the two ids are sent. Any failure propagates to the caller.
    env.client.shareWorkoutToClub(club.id, template.id)
}
