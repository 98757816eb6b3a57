/*
 * Implements the session screen's options actions by writing to shared Compose state holders and
 * the settings model, so each action only flips a UI flag or stores a preference. Preference
 * setters bump profileRevision after saving, letting readers of that counter re-read the profile.
 */
package app.zenmerex.android.app

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.ui.live.SessionOptionsActions

internal class SessionScreenOptionsActions(
    private val showStartSheet: MutableState<Boolean>,
    private val confirmDrop: MutableState<Boolean>,
    private val settings: SettingsTabModel,
    private val profileRevision: MutableIntState,
    private val pairing: MutableState<Boolean>,
    private val context: Context,
    private val showingSession: MutableState<Boolean>,
    private val appearanceChanged: () -> Unit,
    private val showOptions: MutableState<Boolean>,
) : SessionOptionsActions {
    override fun pickTemplate() { showStartSheet.value = true }
    override fun dropTemplate() { confirmDrop.value = true }
    override fun setVoiceEnabled(enabled: Boolean) {
        settings.setVoiceEnabled(enabled); profileRevision.intValue++
    }

    override fun connectErg() { pairing.value = true }
    /**
     * Both erg and heart-rate monitor requests set the same pairing flag.
     */
    override fun connectHRM() { pairing.value = true }
    override fun setLandscape(landscape: Boolean) = AppOrientation.force(context, landscape)
    override fun leaveSession() {
        // Leaving also resets any orientation forced through setLandscape.
        showingSession.value = false; AppOrientation.reset(context)
    }

    override fun setMetricDisplay(display: MetricDisplay) {
        settings.setMetricDisplay(display); profileRevision.intValue++
    }

    override fun setAppearance(appearance: UserProfile.Appearance) {
        // appearanceChanged runs only after the appearance is saved and the revision bumped.
        settings.setAppearance(appearance); profileRevision.intValue++; appearanceChanged()
    }

    override fun setRowingAppearance(appearance: UserProfile.RowingAppearance) {
        settings.setRowingAppearance(appearance); profileRevision.intValue++
    }

    override fun dismiss() {
        // Closes only the options sheet and changes no other state.
        showOptions.value = false
    }
}
