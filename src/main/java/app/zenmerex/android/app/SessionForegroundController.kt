package app.zenmerex.android.app

import app.zenmerex.android.ui.live.LiveSessionState

/**
 * Starts the foreground service when the session turns active or its title changes, and stops
 * it when the session goes idle.
 */
internal class SessionForegroundController(
    private val start: (title: String?) -> Unit,
    private val stop: () -> Unit,
) {
    private var started = false
    private var title: String? = null

    fun update(phase: LiveSessionState.Phase, title: String?) {
        if (phase == LiveSessionState.Phase.Idle) {
            dispose()
            return
        }
        if (started && title == this.title) return
        start(title)
        started = true
        this.title = title
    }

    fun dispose() {
        if (!started) return
        stop()
        started = false
        title = null
    }
}
