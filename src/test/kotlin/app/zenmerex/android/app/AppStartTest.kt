package app.zenmerex.android.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    @Test
    fun firstRunOnboardsThenTheTabsAndASecondStartGoesStraightToThem() {
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Settings").assertIsDisplayed()
        compose.onNodeWithText("No workouts yet.").assertIsDisplayed()

        // A second start: fresh objects, read from what the first one stored.
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Skip").assertDoesNotExist()
        compose.onNodeWithText("Settings").assertIsDisplayed()
    }
}
