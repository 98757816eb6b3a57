/*
 * Checks the club admin sheets end to end. Each test starts on the admin page that openAdmin
 * reaches, types into one sheet, and then polls the backend through a fresh SyncClient until the
 * change lands. Only after that does it wait for the sheet to close. The backend URL comes from
 * the system property that FreshStart sets, so backend works only while the rule chain is running.
 * Waits allow 30 seconds because each step crosses the network and reloads the page.
 */
package app.zenmerex.android.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.clubs.placement
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin sheets that take text, each reached from MainActivity on a phone-sized screen (robolectric.properties). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ClubSheetsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    /**
     * A getter, so each read builds a new client from the property's current value; the !! fails
     * the test if the property is unset.
     */
    private val backend get() = SyncClient(System.getProperty(AppEnvironment.BACKEND_URL_PROPERTY)!!)

    /**
     * runBlocking lets a suspending backend query act as the synchronous condition that waitUntil
     * polls.
     */
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(30_000) { runBlocking { check() } }

    /** Scrolls the page to [text] and taps it once it takes taps. */
    private fun tap(text: String) = compose.waitUntil(30_000) {
        // Both steps run inside runCatching, so a node that is missing or not yet enabled counts
        // as a failed poll rather than an error. A disabled row is therefore retried until it can
        // be tapped.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)); compose.onNode(hasText(text) and isEnabled()).performClick() }.isSuccess
    }

    /** Signed in past onboarding, on Riverside's admin page. */
    @Before
    fun openAdmin() {
        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Clubs").performClick()
        compose.onNodeWithText("Sign in").performClick()
        tap("Riverside Rowing")
        // The member count shows the club page has loaded before its manage button is pressed.
        compose.waitUntilAtLeastOneExists(hasText("4 members"), 30_000)
        compose.onNodeWithContentDescription("Manage this club").performClick()
        compose.onNodeWithText("Admin club").performClick()
    }

    @Test
    fun theRenameSheetSavesOnlyAChangedName() {
        tap("Name")
        // With the name unchanged, Save stays disabled: this is the first half of "saves only a
        // changed name".
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // Matching on the text-input action as well as the current name picks the field rather
        // than another node showing the same name.
        compose.onNode(hasSetTextAction() and hasText("Riverside Rowing")).performTextReplacement("River Club")
        compose.onNodeWithText("Save").performClick()
        // The rename is confirmed on the backend, not just on screen.
        until { backend.fetchClubDetail(RIVERSIDE).name == "River Club" }
        // The sheet closes and the page shows the new name once it has reloaded.
        compose.waitUntilAtLeastOneExists(hasText("River Club") and !hasSetTextAction(), 30_000)
    }

    @Test
    fun aNewSeriesTakesItsNameThenASchedule() {
        tap("Series")
        compose.onNodeWithContentDescription("New series").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Spring Sprints")
        compose.onNodeWithText("Save").performClick()
        tap("Schedule")
        compose.onNodeWithText("One by one").performClick()
        compose.onNode(hasSetTextAction() and hasText("Days between openings")).performTextInput("2")
        compose.onNodeWithText("Preview").performClick()
        // A new series holds no workouts, so the preview reports 0 of 0; waiting for it ensures
        // Apply acts on a computed preview.
        compose.waitUntilAtLeastOneExists(hasText("0 of 0 move"), 30_000)
        compose.onNodeWithText("Apply").performClick()
        // Name, release mode and cadence must all match, so a series saved without its schedule
        // does not pass.
        until { backend.fetchClubSeries(RIVERSIDE).any { it.name == "Spring Sprints" && it.releaseMode == ReleaseMode.Sequence && it.cadenceDays == 2 } }
        compose.waitUntilDoesNotExist(hasText("Apply"), 30_000)
    }

    @Test
    fun aPlacementTakesItsOwnDates() {
        // The row hands on the workouts it holds, so it is tapped once the series value shows the load is done.
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("1 running")) }.isSuccess }
        tap("Club workouts")
        tap("2k test")
        tap("Winter Ladder")
        // The day is taken in the London zone, the same zone used below to turn the stored closing
        // instant back into a date, so the two agree whatever the machine's zone is.
        val closesOn = LocalDate.now(LONDON).plusDays(20)
        compose.onNode(hasSetTextAction() and hasText("Closes on (yyyy-mm-dd)")).performTextReplacement("$closesOn")
        compose.onNodeWithText("Use these dates").performClick()
        // The placement now has its own dates, closing at the end of the day typed.
        until {
            // The !! makes a missing placement throw rather than read as false.
            backend.fetchClubWorkouts(RIVERSIDE).first { it.title == "2k test" }.placement(LADDER)!!
                .let { it.ownDates && it.closesAt?.atZone(LONDON)?.toLocalDate() == closesOn }
        }
        compose.waitUntilDoesNotExist(hasText("Use these dates"), 30_000)
    }

    /**
     * Fixed ids the backend serves for the club and the series; the tests only compare against
     * them.
     */
    private companion object {
        val RIVERSIDE: UUID = UUID.fromString("00000c1b-0000-4000-8000-000000000001")
        val LADDER: UUID = UUID.fromString("0000005e-0000-4000-8000-000000000001")
        val LONDON: ZoneId = ZoneId.of("Europe/London")
    }
}
