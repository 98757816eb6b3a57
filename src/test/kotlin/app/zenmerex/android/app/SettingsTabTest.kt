package app.zenmerex.android.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.stubs.pm5.PM5StandIn
import app.zenmerex.android.sync.AppEnvironment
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

    @Test
    fun theSampleRateReachesThePM5AndTheBackendSwitchReopensTheRealm() {
        val app = ViewModelProvider(compose.activity)[AppObjects::class.java]
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Settings").performClick()

        compose.onNodeWithText("QuarterSecond").performScrollTo().performClick()
        compose.waitUntil(5_000) { (app.radios.connection as PM5StandIn).sampleRate == PM5SampleRate.QuarterSecond }
        // The PM5 log shows in the tab as lines arrive.
        compose.onNodeWithText("[PM5] sample rate → 250 ms").performScrollTo()

        compose.onNodeWithText("Production").performScrollTo().performClick()
        assertEquals(AppEnvironment.Production, app.realm.value.environment)

        compose.onNodeWithText("Component gallery").performScrollTo().performClick()
        compose.onNodeWithText("LOGTAILVIEW").assertExists()
        compose.onNodeWithText("Back to Settings").performClick()
        assertEquals(PM5SampleRate.QuarterSecond, app.settings.current.value.sampleRate)
    }
}
