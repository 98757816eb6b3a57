/*
 * Checks joining clubs from the Clubs tab after signing in. The join helper types each code or
 * link into the single text field, presses Join and waits for the expected outcome text. The joins
 * run in sequence on one sheet; the refusals and the ask leave it open, and the last join enters a
 * club, which closes it. The test then relaunches with a view intent to show that an invite link
 * opens on the invited club.
 */
package app.zenmerex.android.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClubsTabTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    private fun join(code: String, shows: String) {
        // Replacing the text clears whatever the previous join left in the shared field.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("Join").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(shows)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun joiningWithACodeOrLinkShowsTheRefusalAsksOrEntersTheClub() {
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Clubs").performClick()
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Riverside Rowing")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Join with a link or code").performClick()

        // An unknown code leaves the sheet open with a refusal, so the following joins reuse the
        // same field.
        join("NOSUCH", "No club uses the code NOSUCH.")
        join("LAKE42", "Asked. An admin lets you in.")
        // The list behind the sheet shows the ask at once.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Lakeside Masters")).fetchSemanticsNodes().isNotEmpty() }
        join("/invite/spent", "That invite link isn’t valid.")
        // A code that admits at once opens the club; the next line checks the sheet's field is
        // gone.
        join("HARBOUR", "Harbour Ergs")
        compose.onNode(hasSetTextAction()).assertDoesNotExist()

        // An invite link opens the app (through the manifest's filter) on the club it invites to.
        compose.activityRule.scenario.close()
        // The first activity is closed so that the intent starts a new one.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("zenmerex-next://invite/lakeside-welcome"))).use {
            compose.waitUntil(5_000) {
                // Requiring the join entry to be absent tells the club page apart from the list,
                // which also shows Lakeside Masters after the earlier ask.
                compose.onAllNodes(hasText("Lakeside Masters")).fetchSemanticsNodes().isNotEmpty() &&
                    compose.onAllNodes(hasText("Join with a link or code")).fetchSemanticsNodes().isEmpty()
            }
        }
    }
}
