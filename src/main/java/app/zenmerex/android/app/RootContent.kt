/*
 * Picks the app's top-level screen from settings and session state: onboarding until the member is
 * onboarded, then either the session screen or a tab page with a row of three tab buttons.
 * Entering the tabs, and every realm change after that, refreshes each tab model. The session
 * screen shows only while the session isn't idle and something asked for it: a start, the back
 * button, or a raise from the notification. Otherwise the tabs show, with a button back to a
 * running session.
 */
package app.zenmerex.android.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.stubs.signin.SignInStandIn
import app.zenmerex.android.ui.live.LiveSessionState
import app.zenmerex.android.ui.onboarding.OnboardingView
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppThemeProvider
import app.zenmerex.android.ui.shared.LocalIsDark
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.appGround

private enum class RootTab(val title: String) { Workouts("Workouts"), Clubs("Clubs"), Settings("Settings") }

/** Onboarding on first run; then the tabs, and the session screen while a session runs. */
@Composable
internal fun RootContent(app: AppObjects, raiseSession: MutableState<Boolean>) {
    val settings by app.settings.current
    if (!settings.onboarded) {
        Onboarding(app)
        return
    }
    val realm by app.realm
    // The realm is reopened whenever the backend or the signed-in member changes.
    LaunchedEffect(realm) {
        // Any failure is caught and logged here rather than escaping the effect, and the tab
        // models keep whatever they already hold.
        runCatching { refreshAllTabs(app.history, app.workouts, app.benchmarks, app.clubs, app.settings) }
            .onFailure { PM5Log.add("[App] refresh stopped: ${it.message}") }
    }
    val session by app.session.state.collectAsState()
    // Saveable, so the choice survives the activity's re-creation when the session screen forces
    // landscape.
    val showingSession = rememberSaveable { mutableStateOf(false) }
    // A raise shows the session only when one is running; for example, a notification tap after
    // the session went idle leaves the tabs. Resetting the flag lets the next raise fire this
    // effect again.
    LaunchedEffect(raiseSession.value) {
        if (raiseSession.value) {
            showingSession.value = session.phase != LiveSessionState.Phase.Idle
            raiseSession.value = false
        }
    }
    // Both are checked because showingSession stays true after a session ends; once the phase is
    // Idle, the tabs return without it being reset.
    if (showingSession.value && session.phase != LiveSessionState.Phase.Idle) {
        // "While rowing: Dark" darkens the session screen whatever the app's appearance.
        AppThemeProvider(LocalIsDark.current || settings.rowingAppearance == UserProfile.RowingAppearance.Dark) {
            SessionScreen(app, session, showingSession)
        }
        return
    }
    var tab by rememberSaveable { mutableStateOf(RootTab.Workouts) }
    // ClubsTab redeems invites only while it is composed, so an arriving token switches to its
    // tab.
    LaunchedEffect(app.clubs.invite.value) { if (app.clubs.invite.value != null) tab = RootTab.Clubs }
    val start: (WorkoutTemplate, EffortAdjustment) -> Unit = { template, effort ->
        app.session.start(template, effort)
        showingSession.value = true
    }
    Column(Modifier.fillMaxSize().appGround()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                RootTab.Workouts -> WorkoutsTab(app, start)
                RootTab.Clubs -> ClubsTab(app, start)
                RootTab.Settings -> SettingsTab(app)
            }
        }
        if (session.phase != LiveSessionState.Phase.Idle) {
            AppButton("Back to ${session.activeTemplateTitle ?: "the session"}", onClick = { showingSession.value = true },
                variant = ButtonVariant.Primary, fullWidth = true, modifier = Modifier.padding(AppTheme.Spacing.sm))
        }
        Row(Modifier.fillMaxWidth()) {
            RootTab.entries.forEach { entry ->
                AppButton(entry.title, onClick = { tab = entry },
                    variant = if (entry == tab) ButtonVariant.Primary else ButtonVariant.Ghost, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Onboarding(app: AppObjects) {
    // The result is only logged, as the names of the permissions that were granted.
    val bluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        PM5Log.add("[App] Bluetooth permissions: ${granted.filterValues { it }.keys.joinToString()}")
    }
    // Creating an account signs in, which reopens the realm, before marking onboarding done. A
    // diagnostics choice is published at once so the settings show it.
    OnboardingView(
        onRequestBluetooth = { bluetooth.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) },
        onDiagnostics = { app.settings.diagnostics.setEnabled(it); app.settings.publish() },
        onCreateAccount = { app.signIn(SignInStandIn.createAccount()); app.settings.setOnboarded() },
        onFinish = { app.settings.setOnboarded() },
    )
}
