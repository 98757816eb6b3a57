/*
 * Keeps user settings in SharedPreferences and republishes them as one immutable State inside a
 * Compose mutable state. Every setter goes through store, which applies the edit and then rebuilds
 * the whole State with read, so readers see the new value right away. State also carries values
 * held elsewhere: the diagnostics uploader's state, the current realm's sync status and the
 * in-memory logLines. Those reach current only when publish or refresh runs.
 */
package app.zenmerex.android.app

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.SyncCoordinator

/** The stored settings, published as one [State] for the settings tab and the session. */
class SettingsTabModel(
    private val prefs: SharedPreferences,
    val diagnostics: DiagnosticsUploader,
    private val realm: () -> RealmScope,
) {
    data class State(
        val voiceEnabled: Boolean,
        val metricDisplay: MetricDisplay,
        val appearance: UserProfile.Appearance,
        val rowingAppearance: UserProfile.RowingAppearance,
        val sampleRate: PM5SampleRate,
        val environment: AppEnvironment,
        val onboarded: Boolean,
        val memberToken: String?,
        val diagnostics: DiagnosticsUploader.State,
        val syncStatus: SyncCoordinator.Status,
        val logLines: List<String>,
    )

    /**
     * Held in memory only, not in preferences. Assigning it does not change current until the next
     * publish. It must be declared above current, because current's initializer calls read, which
     * reads this field.
     */
    var logLines: List<String> = emptyList()
    val current = mutableStateOf(read())

    /**
     * Republishes from preferences and the other sources. It performs no suspending work of its
     * own.
     */
    suspend fun refresh() = publish()

    /**
     * Rebuilding the whole State means setting any one value also picks up the latest sync status
     * and diagnostics state.
     */
    fun publish() {
        current.value = read()
    }

    fun setVoiceEnabled(enabled: Boolean) = store { putBoolean(VOICE, enabled) }
    fun setMetricDisplay(display: MetricDisplay) = store { putString(METRIC_DISPLAY, display.name) }
    fun setAppearance(appearance: UserProfile.Appearance) = store { putString(APPEARANCE, appearance.name) }
    fun setRowingAppearance(appearance: UserProfile.RowingAppearance) = store { putString(ROWING_APPEARANCE, appearance.name) }
    fun setSampleRate(rate: PM5SampleRate) = store { putString(SAMPLE_RATE, rate.name) }
    fun setEnvironment(environment: AppEnvironment) = store { putString(ENVIRONMENT, environment.raw) }
    fun setOnboarded() = store { putBoolean(ONBOARDED, true) }
    /**
     * SharedPreferences treats putString with null as a removal, so a null token reads back as
     * null.
     */
    fun setMemberToken(token: String?) = store { putString(MEMBER_TOKEN, token) }

    private fun store(edit: SharedPreferences.Editor.() -> Unit) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the publish that follows already reads the new value.
        prefs.edit().apply(edit).apply()
        publish()
    }

    /**
     * Defaults for keys never written: voice on, not onboarded, half-second sample rate, System
     * appearance and Match while rowing.
     */
    private fun read() = State(
        voiceEnabled = prefs.getBoolean(VOICE, true),
        metricDisplay = enumOr(METRIC_DISPLAY, MetricDisplay.default),
        appearance = enumOr(APPEARANCE, UserProfile.Appearance.System),
        rowingAppearance = enumOr(ROWING_APPEARANCE, UserProfile.RowingAppearance.Match),
        sampleRate = enumOr(SAMPLE_RATE, PM5SampleRate.HalfSecond),
        environment = storedEnvironment(prefs),
        onboarded = prefs.getBoolean(ONBOARDED, false),
        memberToken = storedMemberToken(prefs),
        diagnostics = diagnostics.state.value,
        syncStatus = realm().sync.status.value,
        logLines = logLines,
    )

    /**
     * Matches the stored string against entry names exactly, so a stored name with no matching
     * entry falls back instead of throwing.
     */
    private inline fun <reified E : Enum<E>> enumOr(key: String, fallback: E): E =
        prefs.getString(key, null)?.let { raw -> enumValues<E>().firstOrNull { it.name == raw } } ?: fallback

    companion object {
        const val FILE = "settings"
        private const val VOICE = "voice_enabled"
        private const val METRIC_DISPLAY = "metric_display"
        private const val APPEARANCE = "appearance"
        private const val ROWING_APPEARANCE = "rowing_appearance"
        private const val SAMPLE_RATE = "pm5_sample_rate"
        private const val ENVIRONMENT = "environment"
        private const val ONBOARDED = "onboarded"
        private const val MEMBER_TOKEN = "member_token"

        /** The backend chosen in the settings; the baked one where the build can't switch. */
        fun storedEnvironment(prefs: SharedPreferences): AppEnvironment =
            if (AppEnvironment.isSwitchable) AppEnvironment.fromRaw(prefs.getString(ENVIRONMENT, null)) ?: AppEnvironment.baked
            else AppEnvironment.baked

        /**
         * Reads straight from the preferences without going through a model instance or current.
         */
        fun storedMemberToken(prefs: SharedPreferences): String? = prefs.getString(MEMBER_TOKEN, null)
    }
}
