/*
 * Forwards each live session state to the foreground controller, passing only its phase and active
 * template title.
 */
package app.zenmerex.android.app

import app.zenmerex.android.ui.live.LiveSessionState

import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundStateCollector(
    private val foreground: SessionForegroundController,
) : FlowCollector<LiveSessionState> {
    override suspend fun emit(value: LiveSessionState) {
        foreground.update(value.phase, value.activeTemplateTitle)
    }
}
