/*
 * Tests OnboardingView's five pages under Robolectric. Each callback only counts or records what
 * it is given in a field, so a test reads which action fired by checking those fields after each
 * tap. The host never removes the view, so Skip reports onFinish while the walk carries on to the
 * next page.
 */
package app.zenmerex.android.ui.onboarding

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.zenmerex.android.ui.shared.AppThemeProvider
import app.zenmerex.android.ui.shared.composeRuleChain
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingViewTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRuleChain(compose)

    /**
     * JUnit makes a fresh test instance for each test, so these start at zero every time.
     */
    private var bluetooth = 0
    private var created = 0
    private var finished = 0
    private val diagnostics = mutableListOf<Boolean>()

    private fun show(startPage: Int) = compose.setContent {
        AppThemeProvider(dark = false) {
            OnboardingView(
                startPage = startPage,
                onRequestBluetooth = { bluetooth++ },
                onDiagnostics = { diagnostics += it },
                onCreateAccount = { created++ },
                onFinish = { finished++ },
            )
        }
    }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        // Waiting for idle lets the page change settle before the next lookup.
        compose.waitForIdle()
    }

    private fun shows(title: String) = compose.onNodeWithText(title).assertIsDisplayed()

    @Test
    fun walksTheFivePagesWithTheirActions() {
        // Gives the primary button's label for each page index, from 0 to 4.
        assertEquals(listOf("Next", "Allow Bluetooth", "Send logs", "Next", "Create an ZenmeRex account"), (0..4).map(::primaryTitle))
        show(0)
        shows("Welcome to the world of ZenmeRex.")
        tap("Skip")
        // Skip fires onFinish once, and the page stays where it is.
        assertEquals(1, finished)
        tap("Next")
        shows("Turn on Bluetooth.")
        tap("Skip")
        tap("Allow Bluetooth")
        assertEquals(1, bluetooth)
        shows("Help us fix problems with your erg.")
        tap("Skip")
        tap("Send logs")
        assertEquals(listOf(true), diagnostics)
        shows("Your 5 km sets the pace.")
        tap("Skip")
        // Skips on pages 0 to 3 make four finishes in all.
        assertEquals(4, finished)
        tap("Next")
        shows("Results that travel.")
        // The last page has no plain Skip; its way out is the longer skip link.
        compose.onNodeWithText("Skip").assertDoesNotExist()
        tap("Create an ZenmeRex account")
        assertEquals(1, created)
        // Creating an account does not count as finishing, and the page stays put.
        assertEquals(4, finished)
        shows("Results that travel.")
        tap("Skip, create account later")
        assertEquals(5, finished)
    }

    @Test
    fun notNowReportsFalseAndMovesOn() {
        // Starts straight on the diagnostics page.
        show(DIAGNOSTICS_PAGE)
        tap("Not now")
        // "Not now" reports false to onDiagnostics and goes on to the next page.
        assertEquals(listOf(false), diagnostics)
        shows("Your 5 km sets the pace.")
        compose.onNodeWithText("Not now").assertDoesNotExist()
    }
}
