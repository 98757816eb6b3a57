/*
 * Defines the callbacks the in-session options sheet calls, one per control. Each takes at most
 * one value, and the implementer decides how the change reaches the session.
 */
package app.zenmerex.android.ui.live

import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile

/** What the in-session options sheet can do. */
interface SessionOptionsActions {
    fun pickTemplate()
    fun dropTemplate()
    fun setVoiceEnabled(enabled: Boolean)
    fun connectErg()
    fun connectHRM()
    fun setLandscape(landscape: Boolean)
    fun leaveSession()
    fun setMetricDisplay(display: MetricDisplay)
    fun setAppearance(appearance: UserProfile.Appearance)
    fun setRowingAppearance(appearance: UserProfile.RowingAppearance)
    fun dismiss()
}
