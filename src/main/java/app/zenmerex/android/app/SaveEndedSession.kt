package app.zenmerex.android.app

import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.WorkoutTemplate

internal suspend fun saveEndedSession(
    session: Session, scope: RealmScope, run: WorkoutTemplate?,
    performedRuns: List<PerformedRun>, effortRatio: Double?, ended: EndedSession
) {
    // With no template, id and title are both saved as null; the logbook target comes from ended.
    scope.sessions.save(
        session,
        run?.id,
        run?.title,
        performedRuns,
        effortRatio,
        ended.logbookTarget,
    )
}
