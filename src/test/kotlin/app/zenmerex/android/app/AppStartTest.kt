/*
 * Drives MainActivity under Robolectric through a first start and through a signed-out start.
 * FreshStart wraps the compose rule, so stored settings are cleared and the backend URL is set
 * before the activity launches. Each test then taps labels in the order the screens show them and
 * reads results back through the AppObjects view model. The first test closes its activity and
 * launches another to show that what the first start stored is read again.
 */
package app.zenmerex.android.app

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * FreshStart is the outer rule, so its setup runs before the activity starts and its backend
     * stops only after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    @Test
    fun firstRunOnboardsThenTheTabsAndASecondStartGoesStraightToThem() {
        val app = ViewModelProvider(compose.activity)[AppObjects::class.java]
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Allow Bluetooth").performClick()
        // Allow Bluetooth asks for scan and connect together, in that order; the shadow keeps only
        // the last request, which is the list compared here.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        compose.onNodeWithText("Not now").performClick()
        // Declining diagnostics is stored in settings at once, before onboarding ends.
        assertEquals(DiagnosticsUploader.State.Off, app.settings.current.value.diagnostics)
        compose.onNodeWithText("Next").performClick()
        // Creating the account signs in: the tabs come, with the member's workouts from the backend.
        compose.onNodeWithText("Create an ZenmeRex account").performClick()
        // Polls for up to 5 seconds because the workouts arrive from the backend asynchronously;
        // substring matching lets the title sit inside a longer label.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Steady 20", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // A second start: a new activity with fresh objects reads what the first stored and skips onboarding.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Settings").assertIsDisplayed()
            compose.onNodeWithText("Next").assertDoesNotExist()
        }
    }

    @Test
    fun signedOutANewWorkoutIsSavedOnThisPhoneAndListed() {
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("New workout").performClick()
        compose.onNodeWithContentDescription("Title").performTextReplacement("Hill 10")
        compose.onNodeWithText("Add step").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Hill 10", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val app = ViewModelProvider(compose.activity)[AppObjects::class.java]
        // A list holding only this title shows the workout went into the phone's own store, and
        // nothing else is there.
        assertEquals(listOf("Hill 10"), runBlocking { app.realm.value.templates.all() }.map { it.title })
    }
}
