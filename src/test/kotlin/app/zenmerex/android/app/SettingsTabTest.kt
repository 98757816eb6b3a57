package app.zenmerex.android.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.Session
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.stubs.pm5.PM5StandIn
import app.zenmerex.android.sync.AppEnvironment
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    /** Taps [text] as a user can: scrolled to, and shown with a size of its own. */
    private fun tap(text: String) = compose.onAllNodesWithText(text)[0].performScrollTo().assertIsDisplayed().performClick()

    @Test
    fun settingsShowTheirStateReachThePM5KeepEachBackendApartAndAreReadBackByTheNextStart() {
        val app = ViewModelProvider(compose.activity)[AppObjects::class.java]
        val rowed = Session(UUID.randomUUID(), Instant.now(), totalSeconds = 600.0, totalMeters = 2000.0)
        runBlocking { app.realm.value.sessions.save(rowed, null, null, emptyList(), null, null) }
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Sync: not yet").assertExists()
        compose.waitUntil(5_000) { app.history.sessions.value.map { it.session } == listOf(rowed) }

        // The last chip of the longest row still takes a tap on a phone-sized screen.
        listOf("Off", "Kilometres", "Dark", "Send", "TenthSecond").forEach(::tap)
        compose.onNodeWithText("Send").assertIsSelected()
        compose.waitUntil(5_000) { (app.radios.connection as PM5StandIn).sampleRate == PM5SampleRate.TenthSecond }
        // The PM5 log shows in the tab as the stand-in adds lines to it.
        compose.onNodeWithText("[PM5] sample rate → 100 ms").performScrollTo()

        tap("Production")
        // The production backend's own store holds none of the next backend's sessions.
        compose.waitUntil(5_000) { app.history.sessions.value.isEmpty() }

        tap("Component gallery")
        compose.onNodeWithText("LOGTAILVIEW").assertExists()
        compose.onNodeWithText("Back to Settings").performClick()

        // The next start: a new activity with fresh objects reads back what was stored.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val objects = ViewModelProvider(activity)[AppObjects::class.java]
                val read = objects.settings.current.value
                assertEquals(
                    listOf(false, MetricDisplay.Kilometres, UserProfile.Appearance.Dark, DiagnosticsUploader.State.On, PM5SampleRate.TenthSecond, AppEnvironment.Production),
                    listOf(read.voiceEnabled, read.metricDisplay, read.appearance, read.diagnostics, read.sampleRate, objects.realm.value.environment),
                )
            }
        }
    }
}
