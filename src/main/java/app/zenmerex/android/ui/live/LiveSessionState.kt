package app.zenmerex.android.ui.live

/** What the session screen shows: its phase and the title of the workout it runs, if any. */
data class LiveSessionState(
    val phase: Phase = Phase.Idle,
    val activeTemplateTitle: String? = null,
) {
    /** Idle: no session. Active: a session runs (rowing or between pieces). */
    enum class Phase { Idle, Active }
}
