package app.zenmerex.android.app

import app.zenmerex.android.sync.AppEnvironment

/** How a session ended: [logbookTarget] is the backend whose Logbook it goes to. */
class EndedSession(val logbookTarget: AppEnvironment?)
