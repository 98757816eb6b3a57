package app.zenmerex.android.app

import android.content.Context

/**
 * Keeps [SessionForegroundService] in step with the session state: the
 * controller starts or stops the service as the state changes, and is
 * disposed once collection ends.
 */
internal suspend fun collectSessionForeground(session: SessionModel, appContext: Context?) {
    // appContext is unwrapped with !! only inside these callbacks, when the service starts or
    // stops.
    val foreground = SessionForegroundController(
        { title -> SessionForegroundService.start(appContext!!, title) },
        { SessionForegroundService.stop(appContext!!) },
    )
    // finally disposes the controller even if collection is cancelled or throws.
    try {
        session.state.collect(ForegroundStateCollector(foreground))
    } finally {
        foreground.dispose()
    }
}
