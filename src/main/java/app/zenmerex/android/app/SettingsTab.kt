/*
 * Renders the settings screen from SettingsTabModel.current and keeps that state fresh with
 * collectors started when the tab enters composition. Three collectors run once per entry. The
 * sync status collector restarts whenever the realm changes. Every chip writes through the model,
 * whose setters republish current, so the screen recomposes with the stored value. A saveable flag
 * can swap the whole screen for the component gallery.
 */
package app.zenmerex.android.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.SyncCoordinator
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppComponentGalleryRows
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ChipPicker
import kotlinx.coroutines.launch

/** Voice, units, looks, diagnostics, sync, the PM5 and the backend; the collectors keep it current. */
@Composable
internal fun SettingsTab(app: AppObjects) {
    val model = app.settings
    val settings by model.current
    // When app.realm changes, the keyed LaunchedEffect below cancels the old status collector and
    // collects the new realm's sync status.
    val realm by app.realm
    // Unit keys make these run once each time the tab enters composition. Compose cancels them
    // when the tab leaves.
    LaunchedEffect(Unit) { refreshSettings(model) }
    LaunchedEffect(Unit) { collectSettingsTabLines(PM5Log, model) }
    LaunchedEffect(Unit) { model.diagnostics.state.collect(DiagnosticsStateCollector(model)) }
    LaunchedEffect(realm) { realm.sync.status.collect(SettingsTabModelStatusCollector(model)) }
    val scope = rememberCoroutineScope()
    // The experiments model uses this composition's coroutine scope, so its work is cancelled when
    // the tab leaves composition. remember builds it once.
    val experiments = remember { PM5ExperimentsModel(app.radios, scope) }
    DisposableEffect(experiments) { PM5ExperimentsDisposable(experiments) }
    // rememberSaveable keeps the gallery open across configuration changes such as rotation.
    var gallery by rememberSaveable { mutableStateOf(false) }
    if (gallery) {
        Column(Modifier.fillMaxSize()) {
            AppButton("Back to Settings", onClick = { gallery = false }, variant = ButtonVariant.Ghost)
            AppComponentGalleryRows(Modifier.weight(1f))
        }
        // The early return stops the settings column from also being drawn under the gallery.
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        AppText("Settings", style = AppTheme.Typography.title2, color = AppTheme.Palette.textPrimary)
        Choice("Voice", listOf(true, false), settings.voiceEnabled, { if (it) "On" else "Off" }, model::setVoiceEnabled)
        Choice("Distances", MetricDisplay.entries, settings.metricDisplay, { it.name }, model::setMetricDisplay)
        Choice("Appearance", UserProfile.Appearance.entries, settings.appearance, { it.name }, model::setAppearance)
        Choice("While rowing", UserProfile.RowingAppearance.entries, settings.rowingAppearance, { it.name }, model::setRowingAppearance)
        // The uploader state is folded to a Boolean, so any state other than On shows as "Don’t
        // send".
        Choice("Diagnostics", listOf(true, false), settings.diagnostics == DiagnosticsUploader.State.On,
            { if (it) "Send" else "Don’t send" }, model.diagnostics::setEnabled)
        AppText("Sync: " + when (val status = settings.syncStatus) {
            SyncCoordinator.Status.Idle -> "not yet"
            SyncCoordinator.Status.Syncing -> "syncing…"
            is SyncCoordinator.Status.Synced -> "synced"
            is SyncCoordinator.Status.Failed -> status.message
        }, color = AppTheme.Palette.textSecondary)
        // A new rate is stored in preferences and also applied to the running experiments model.
        Choice("PM5 sample rate", PM5SampleRate.entries, settings.sampleRate, { it.name }) {
            model.setSampleRate(it); experiments.apply(it)
        }
        if (AppEnvironment.isSwitchable) {
            // The backend picker appears only where the build can switch environments. A choice
            // goes to app.switchEnvironment, not straight to the model's setter.
            Choice("Backend", AppEnvironment.entries, settings.environment, { it.label }, app::switchEnvironment)
        }
        TestWalk(app)
        AppText("PM5 log", style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
        settings.logLines.takeLast(LOG_LINES).forEach { AppText(it, style = AppTheme.Typography.footnote, color = AppTheme.Palette.textTertiary) }
        // The web link is offered only while a member token is stored. openWebLink is a suspend
        // call, so it runs in the tab's scope.
        if (settings.memberToken != null) {
            val context = LocalContext.current
            AppButton("ZenmeRex on the web", onClick = { scope.launch { openWebLink(realm, "/", context) } }, variant = ButtonVariant.Ghost, fullWidth = true)
        }
        AppButton("Component gallery", onClick = { gallery = true }, variant = ButtonVariant.Ghost, fullWidth = true)
    }
}

/** The PM5's latest sample, live while this row is on screen. */
@Composable
private fun TestWalk(app: AppObjects) {
    val scope = rememberCoroutineScope()
    // Built once over the connection's data stream. The disposable effect ties its lifetime to
    // this row being on screen.
    val walk = remember { PM5TestWalkModel(app.radios.connection.dataStream, scope) }
    DisposableEffect(walk) { PM5TestWalkDisposable(walk) }
    val sample by walk.sample.collectAsState()
    // %.0f rounds, so 83.6 s and 412.4 m show as "PM5: 84 s · 412 m". A sample with no known erg
    // type shows "—".
    AppText(sample?.let { "PM5: %.0f s · %.0f m · %s".format(it.elapsedSeconds, it.meters, SessionModel.connectedErgType(it)?.label ?: "—") } ?: "PM5: no samples yet",
        color = AppTheme.Palette.textSecondary)
}

@Composable
internal fun <T : Any> Choice(title: String, options: List<T>, selection: T, label: (T) -> String, onSelect: (T) -> Unit) {
    AppText(title, style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
    ChipPicker(options = options, label = label, selection = selection, onSelect = onSelect)
}

/**
 * How many PM5 log lines the settings tab shows.
 */
private const val LOG_LINES = 20
