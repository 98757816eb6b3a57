package app.zenmerex.android.app

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import app.zenmerex.android.sync.SyncClient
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

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    @Test
    fun firstRunOnboardsThenTheTabsAndASecondStartGoesStraightToThem() {
        val app = ViewModelProvider(compose.activity)[AppObjects::class.java]
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Allow Bluetooth").performClick()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        compose.onNodeWithText("Not now").performClick()
        assertEquals(DiagnosticsUploader.State.Off, app.settings.current.value.diagnostics)
        compose.onNodeWithText("Next").performClick()
        // Creating the account signs in: the tabs come, with the member's workouts from the backend.
        compose.onNodeWithText("Create an ZenmeRex account").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Steady 20", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Settings").assertIsDisplayed()
        // A second start: fresh objects read from what the first one stored, so the root skips onboarding.
        val second = AppObjects(compose.activity.application).settings.current.value
        assertEquals(true to SyncClient.SIGNED_IN_TOKEN, second.onboarded to second.memberToken)
    }
}
