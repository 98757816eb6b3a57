/*
 * Draws the live session from the session model's progress flow and sends each button to the
 * session model or to one of this screen's own flags. The flags for options, drop confirmation,
 * the start sheet and pairing are remembered here and handed to SessionScreenOptionsActions. The
 * options panel sets those flags, and this screen reads and clears them. Each change of progress
 * recomposes the screen, so the step line, the countdown and the Pause/Resume button follow the
 * session without any polling.
 */
package app.zenmerex.android.app

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewModelScope
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.ui.live.SessionOptionsActions
import app.zenmerex.android.ui.live.LiveSessionState
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.appGround
import kotlinx.coroutines.launch

/** The running session: its step and what is left of it, pause/resume, skip, options and end. */
@Composable
internal fun SessionScreen(app: AppObjects, state: LiveSessionState, showingSession: MutableState<Boolean>) {
    // progress can be null. Every read below goes through ?., so a null progress shows an empty
    // step line and no countdown, while running stays true and Pause and Skip still show.
    val progress by app.session.progress.collectAsState()
    val context = LocalContext.current
    val view = LocalView.current
    // Read from the current configuration, so rotating the device changes this key and reruns the
    // effect below for the new orientation.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Hidden in landscape, shown otherwise: each run sets the bar for its own orientation.
    DisposableEffect(landscape) {
        (context as? android.app.Activity)?.window?.let { window ->
            val bars = WindowCompat.getInsetsController(window, view)
            if (landscape) bars.hide(WindowInsetsCompat.Type.statusBars()) else bars.show(WindowInsetsCompat.Type.statusBars())
        }
        // Compose disposes the returned object when landscape changes or the screen leaves
        // composition, before any rerun of the effect.
        LandscapeStatusBarDisposable()
    }
    // These four flags and profileRevision are remembered so they survive recomposition. The
    // actions object holds the same MutableState instances, so what it sets shows up here.
    val showOptions = remember { mutableStateOf(false) }
    val showStartSheet = remember { mutableStateOf(false) }
    val confirmDrop = remember { mutableStateOf(false) }
    val pairing = remember { mutableStateOf(false) }
    // Bumped by the options' settings writes in SessionScreenOptionsActions after each store.
    val profileRevision = remember { mutableIntStateOf(0) }
    // remember has no keys, so the actions object is built once. It keeps the context and settings
    // model from the first composition.
    val actions = remember {
        SessionScreenOptionsActions(showStartSheet, confirmDrop, app.settings, profileRevision, pairing, context,
            showingSession, { app.settings.publish() }, showOptions)
    }
    // Ending outlives this screen, which leaves as soon as the session goes idle.
    val end: () -> Unit = { app.viewModelScope.launch { app.session.end(); app.history.refresh(); app.benchmarks.refresh() } }
    Column(
        Modifier.fillMaxSize().appGround().verticalScroll(rememberScrollState()).padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        AppText(state.activeTemplateTitle ?: "Session", style = AppTheme.Typography.title2, color = AppTheme.Palette.textPrimary)
        val step = progress?.step
        // Finished is checked first, so a finished session reads "Workout complete" even if a step
        // is still present. A work step with index 2 reads "Step 3 · " plus its duration label. A
        // rest step gets no number.
        val stepText = when {
            progress?.stage == SessionModel.Stage.Finished -> "Workout complete"
            step == null -> ""
            step.kind == IntervalKind.Rest -> "Rest · ${step.duration.label}"
            else -> "Step ${step.index + 1} · ${step.duration.label}"
        }
        AppText(stepText, color = AppTheme.Palette.textPrimary)
        // A finished workout has no step left to count down, pause or skip.
        val running = progress?.stage != SessionModel.Stage.Finished
        if (running) progress?.let { AppText("${it.left} left", style = AppTheme.Typography.title2, color = AppTheme.Palette.textPrimary) }
        if (progress?.stage == SessionModel.Stage.Armed) AppText("Start rowing to begin.", color = AppTheme.Palette.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
            if (running) {
                // paused == true treats a null progress as not paused, so Pause is offered.
                if (progress?.paused == true) AppButton("Resume", onClick = app.session::resume, variant = ButtonVariant.Primary)
                else AppButton("Pause", onClick = app.session::pause, variant = ButtonVariant.Primary)
                AppButton("Skip", onClick = app.session::skip, variant = ButtonVariant.Ghost)
            }
            AppButton("Options", onClick = { showOptions.value = true }, variant = ButtonVariant.Ghost)
        }
        AppButton("End", onClick = end, variant = ButtonVariant.Primary, fullWidth = true)
        // The options panel gets the last published settings State. Each setter of the settings
        // model republishes, so the chips follow a change on the next recomposition.
        if (showOptions.value) SessionOptions(actions, app.settings.current.value, landscape)
        if (confirmDrop.value) {
            AppText("Drop this workout? What you rowed is kept.", color = AppTheme.Palette.textPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
                // The prompt is closed first, then the same end as the End button runs.
                AppButton("Drop", onClick = { confirmDrop.value = false; end() }, variant = ButtonVariant.Primary)
                AppButton("Keep", onClick = { confirmDrop.value = false }, variant = ButtonVariant.Ghost)
            }
        }
        if (showStartSheet.value) {
            // One button per stored template. Choosing one closes the sheet and, in one coroutine,
            // ends the current session before starting the template at an effort factor of 1.0, so
            // start waits for end to return.
            app.workouts.templates.value.forEach { template ->
                AppButton("Start ${template.title}", fullWidth = true, variant = ButtonVariant.Ghost, onClick = {
                    showStartSheet.value = false
                    app.viewModelScope.launch { app.session.end(); app.session.start(template, EffortAdjustment(1.0)) }
                })
            }
        }
        if (pairing.value) {
            // The connected erg type is collected only while the pairing note is shown. A null
            // value means no erg is connected yet.
            AppText(app.session.connectedErgType.collectAsState().value?.let { "Connected: ${it.label}" } ?: "Looking for your PM5…",
                color = AppTheme.Palette.textSecondary)
            AppButton("Done", onClick = { pairing.value = false }, variant = ButtonVariant.Ghost)
        }
    }
}

/** The in-session options: workout, voice, erg, orientation, units and looks. */
@Composable
private fun SessionOptions(actions: SessionOptionsActions, settings: SettingsTabModel.State, landscape: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        AppButton("Pick workout", onClick = actions::pickTemplate, variant = ButtonVariant.Secondary)
        AppButton("Drop workout", onClick = actions::dropTemplate, variant = ButtonVariant.Secondary)
    }
    // true is listed first, so On appears before Off.
    Choice("Voice", listOf(true, false), settings.voiceEnabled, { if (it) "On" else "Off" }, actions::setVoiceEnabled)
    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        AppButton("Connect erg", onClick = actions::connectErg, variant = ButtonVariant.Secondary)
        AppButton("Connect heart rate", onClick = actions::connectHRM, variant = ButtonVariant.Secondary)
    }
    // The selection comes from the current configuration, not from stored settings. Choosing
    // forces the orientation through the actions, and leaving the session resets it.
    Choice("Orientation", listOf(false, true), landscape, { if (it) "Landscape" else "Portrait" }, actions::setLandscape)
    // Chip labels are the enum entry names as they stand.
    Choice("Distances", MetricDisplay.entries, settings.metricDisplay, { it.name }, actions::setMetricDisplay)
    Choice("Appearance", UserProfile.Appearance.entries, settings.appearance, { it.name }, actions::setAppearance)
    Choice("While rowing", UserProfile.RowingAppearance.entries, settings.rowingAppearance, { it.name }, actions::setRowingAppearance)
    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        AppButton("Leave session", onClick = actions::leaveSession, variant = ButtonVariant.Ghost)
        AppButton("Done", onClick = actions::dismiss, variant = ButtonVariant.Ghost)
    }
}
