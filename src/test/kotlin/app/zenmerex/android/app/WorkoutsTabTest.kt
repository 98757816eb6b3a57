/*
 * Drives the workouts screen of MainActivity end to end. Each test signs in a new account, waits
 * until "Steady 20" is listed, then creates, edits, deletes, shares or posts workouts through the
 * UI. It then polls the local realm and the backend at the URL given by the system property until
 * both show the expected state. Every helper wait gives up after 30 seconds. `until` runs a
 * suspend check inside runBlocking on each poll, and `tap` retries scroll-and-click until it
 * succeeds. `app` is set only in the @Before step, so `local` and any use of `app` must come after
 * it.
 */
package app.zenmerex.android.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.stubs.signin.SignInStandIn
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.SharedWorkout
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncJson
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WorkoutsTabTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    /**
     * Read again on every access; `!!` throws if the property is unset.
     */
    private val url get() = System.getProperty(AppEnvironment.BACKEND_URL_PROPERTY)!!
    /**
     * Builds a new SyncClient on every access, so each remote check asks the backend afresh.
     */
    private val backend get() = SyncClient(url)
    private lateinit var app: AppObjects

    @Before
    fun signIn() {
        // ViewModelProvider keyed to the activity returns the same AppObjects instance the
        // activity uses.
        app = ViewModelProvider(compose.activity)[AppObjects::class.java]
        // Both calls run on the UI thread, and sign-in only counts as finished once the listed
        // workout appears.
        compose.runOnUiThread { app.settings.setOnboarded(); app.signIn(SignInStandIn.createAccount()) }
        waitFor("Steady 20")
    }

    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 30_000)
    private fun gone(text: String) = compose.waitUntilDoesNotExist(hasText(text, substring = true), 30_000)
    /**
     * runBlocking lets a suspend check run inside waitUntil's plain lambda; each poll blocks the
     * test thread until the check returns.
     */
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(30_000) { runBlocking { check() } }
    /**
     * Returns null when no local template has the title; if titles repeat, the first match wins.
     */
    private suspend fun local(title: String) = app.realm.value.templates.all().firstOrNull { it.title == title }
    private suspend fun remote(title: String) = backend.fetchTemplates().firstOrNull { it.title == title }

    /** Scrolls the page to [text] (or a node so described) and taps it. */
    private fun tap(text: String) = compose.waitUntil(30_000) {
        val node = hasText(text) or hasContentDescription(text)
        // Matches by text or by content description. Any failure, such as no scrollable node yet
        // or no matching node, counts as false, so waitUntil keeps retrying until the click lands.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(node); compose.onNode(node).performClick() }.isSuccess
    }

    /**
     * Fields are found by content description, and their whole text is replaced rather than
     * appended to.
     */
    private fun type(field: String, text: String) = compose.onNodeWithContentDescription(field).performTextReplacement(text)

    @Test
    fun aNewWorkoutIsListedThenEditedLocallyAndOnTheBackend() {
        compose.onNodeWithText("New workout").performClick()
        type("Title", "Hill 10")
        tap("Add step")
        type("Work", "600")
        compose.onNodeWithText("Save").performClick()
        waitFor("Hill 10")
        // Editing waits until the new template exists both in the local store and on the backend.
        until { local("Hill 10") != null && remote("Hill 10") != null }
        tap("Edit Hill 10")
        type("Title", "Hill 12")
        // The single step created above, with 600 s of work, is labelled 10:00.
        tap("1. Main · 10:00")
        type("Work", "720")
        compose.onNodeWithText("Save").performClick()
        // Requires 720 s of work in both copies; `single()` also requires that each copy still has
        // exactly one block.
        until { local("Hill 12")?.blocks?.single()?.work == Duration.Time(720) && remote("Hill 12")?.blocks?.single()?.work == Duration.Time(720) }
    }

    @Test
    fun anEditThatCostsAVersionAsksThenKeepsOrSaves() {
        fun addAStep() {
            tap("Edit Sprint pyramid")
            tap("Add step")
            compose.onNodeWithText("Save").performClick()
            waitFor("Save Sprint pyramid?")
        }
        addAStep()
        compose.onNodeWithText("Keep what was there").performClick()
        // Checked once rather than polled: after keeping, both copies must still hold four blocks.
        runBlocking { assertEquals(4 to 4, local("Sprint pyramid")!!.blocks.size to remote("Sprint pyramid")!!.blocks.size) }
        addAStep()
        compose.onNodeWithText("Save it all the same").performClick()
        // Saving anyway must bring both copies to five blocks.
        until { local("Sprint pyramid")!!.blocks.size == 5 && remote("Sprint pyramid")!!.blocks.size == 5 }
    }

    @Test
    fun deletingGoesLocallyAndOnTheBackendEvenWhenTheLocalDeleteFails() {
        tap("Delete Steady 20")
        until { local("Steady 20") == null && remote("Steady 20") == null }
        gone("Steady 20")
        // Its local file is gone already, so the local delete fails; the backend still deletes and the list reloads.
        val id = runBlocking { local("Sprint pyramid")!!.id }
        // `first` throws if no file named after the template id exists anywhere under filesDir.
        compose.activity.filesDir.walk().first { it.name == "$id.json" }.delete()
        tap("Delete Sprint pyramid")
        // Only the backend is polled here, because the local delete is made to fail.
        until { remote("Sprint pyramid") == null }
        gone("Sprint pyramid")
    }

    @Test
    fun sharingShowsTheCodeThatFetchesTheSameWorkout() {
        tap("Share Steady 20")
        waitFor("Shared with the code ")
        // Joins every text value of the matched node into one string.
        val shown = compose.onNodeWithText("Shared with the code ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        // The code is taken as the last space-separated word of the shown text.
        val code = shown.substringAfterLast(' ')
        // Fetches the shared workout over plain HTTP with the member header, outside the app, and
        // decodes it with SyncJson.
        val fetched = (URL("$url/shared-workouts/$code").openConnection()).run {
            setRequestProperty(SyncClient.MEMBER_HEADER, SyncClient.SIGNED_IN_TOKEN)
            SyncJson.decodeFromString(SharedWorkout.serializer(), getInputStream().reader().readText())
        }
        val mine = runBlocking { local("Steady 20")!! }
        // Only the title and blocks are compared, not ids or timestamps.
        assertEquals(mine.title to mine.blocks, fetched.title to fetched.blocks)
    }

    @Test
    fun anAdminPostsAClubWorkoutThroughTheBuilderAndEditsIt() {
        compose.onNodeWithText("Clubs").performClick()
        waitFor("Riverside Rowing")
        compose.onNodeWithText("Riverside Rowing").performClick()
        tap("Post a new session")
        type("Title", "Club hills")
        tap("Add step")
        compose.onNodeWithText("Save").performClick()
        // The club post is checked on the backend only, since club workouts are not read from the
        // local store here.
        until { backend.fetchClubWorkouts(RIVERSIDE).any { it.title == "Club hills" } }
        tap("Club hills")
        compose.onNodeWithContentDescription("Manage this workout").performClick()
        // Opening the manage menu and choosing the admin entry leads to the edit action tapped
        // next.
        compose.onNodeWithText("Admin workout").performClick()
        tap("Edit the workout")
        type("Title", "Club hill repeats")
        compose.onNodeWithText("Save").performClick()
        until { backend.fetchClubWorkouts(RIVERSIDE).any { it.title == "Club hill repeats" } }
    }

    private companion object {
        /**
         * The club shown as "Riverside Rowing"; ClientAndStandInTest uses the same id.
         */
        val RIVERSIDE: UUID = UUID.fromString("00000c1b-0000-4000-8000-000000000001")
    }
}
