/*
 * Saves a finished session via realm.sessions, adding the template's id and title and the ended
 * session's logbook target.
 */
package app.zenmerex.android.app

import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.WorkoutTemplate

internal suspend fun saveEndedSession(
    session: Session, realm: RealmScope, template: WorkoutTemplate?,
    performedRuns: List<PerformedRun>, effortRatio: Double?, ended: EndedSession
) {
    // A null template yields null for both id and title.
    realm.sessions.save(
        session,
        template?.id,
        template?.title,
        performedRuns,
        effortRatio,
        ended.logbookTarget,
    )
}
