package app.zenmerex.android.ui.clubs

import android.content.Intent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.stubs.backend.BackendStandIn
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppThemeProvider
import app.zenmerex.android.ui.shared.composeRuleChain
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Workout and series admin through the club stack, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ClubWorkoutAdminTest {
    /**
     * This same instance goes into composeRuleChain, so ComponentActivity is registered before
     * this rule launches it.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRuleChain(compose)

    /**
     * Its start() result is what each test's SyncClient is built from.
     */
    private val backend = BackendStandIn()
    /**
     * lateinit because the client can only exist once the backend has started; reading it before
     * start() throws.
     */
    private lateinit var client: SyncClient

    @Before fun start() { client = SyncClient(backend.start()) }
    @After fun stop() = backend.stop()

    /**
     * hasText matches the whole text by default, so a longer line that only contains text does not
     * count.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 30_000)

    /** Scrolls to [text] and taps it, again while a reload moves it away first. */
    private fun tap(text: String) = compose.waitUntil(30_000) {
        // Each attempt needs exactly one scrollable node and exactly one enabled node with the
        // text. Any failure, such as a missing or disabled node, or a node that a reload has just
        // replaced, makes runCatching report false, and waitUntil tries again until 30 seconds
        // pass.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)); compose.onNode(hasText(text) and isEnabled()).performClick() }.isSuccess
    }

    /**
     * This is the same retry as tap, but it only scrolls, for nodes that are checked or clicked in
     * a separate step.
     */
    private fun scrollTo(node: SemanticsMatcher) =
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(node) }.isSuccess }

    /**
     * runBlocking lets a suspending backend query serve as waitUntil's condition, which is checked
     * again until it returns true.
     */
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(30_000) { runBlocking { check() } }

    /**
     * Archived workouts are included, so the lookup still finds a workout after an archive. first
     * throws when no workout has this id.
     */
    private fun workout(id: UUID) = runBlocking { client.fetchClubWorkouts(RIVERSIDE, includeArchived = true) }.first { it.id == id }

    /**
     * Gives null when no series has that name, which the deletion test waits for. The archive test
     * reads archived series through it too.
     */
    private fun series(name: String) = runBlocking { client.fetchClubSeries(RIVERSIDE) }.firstOrNull { it.name == name }

    /** The club stack from [first] for Riverside's admin; the editor and builder hand back what [edit] and [create] make. */
    private fun showStack(
        edit: (WorkoutTemplate) -> WorkoutTemplate = { it },
        create: (ErgType) -> ClubWorkoutItem? = { null },
        first: (ClubSummary) -> ClubRoute,
    ): MutableList<ClubRoute> {
        // The stack is a Compose state list, so a push or pop recomposes the content with the new
        // last route. The summary makes the caller Riverside's admin.
        val stack = mutableStateListOf(first(ClubSummary(RIVERSIDE, "Riverside Rowing", role = "admin")))
        // Of the positional arguments, the last two stand in for the editor and the builder. The
        // editor hands back edit(template), and the builder calls onMade only when create gives a
        // non-null item, so with the default create it does nothing. Templates come from the
        // client's member templates.
        val env = ClubsEnvironment(
            client, {}, { null }, { null }, { client.fetchTemplates().map { it.asTemplate() } }, { "You" }, {}, null,
            { _, template, onApplied -> onApplied(edit(template)) },
            { _, erg, onMade -> create(erg)?.let(onMade) },
        )
        compose.setContent {
            AppThemeProvider(dark = false) {
                // Push appends, pop drops the last entry and replace overwrites it, so the route
                // shown is always stack.last(). That is what the tests assert on.
                ClubStackPage(stack.last(), env, { stack += it }, { stack.removeAt(stack.lastIndex) }, {}, onReplaceTop = { stack[stack.lastIndex] = it })
            }
        }
        return stack
    }

    @Test
    fun theWorkoutPageOpensItsAdminWhereAnEditWithResultsAsksHowToSave() {
        // Dropping the last block makes the editor's result differ from the stored workout, so
        // saving it changes something.
        val stack = showStack(edit = { it.copy(blocks = it.blocks.dropLast(1)) }) {
            ClubRoute.Workout(it, workout(SPRINT), ClubContext(isAdmin = true, timeZone = "Europe/London"))
        }
        compose.onNodeWithContentDescription("Manage this workout").performClick()
        compose.onNodeWithText("Admin workout").performClick()
        assertTrue(stack.last() is ClubRoute.AdminWorkout)
        scrollTo(hasText("Saturday sprint live"))
        tap("Share")
        // Share starts a chooser, so the text to share sits in the Intent carried as the chooser's
        // EXTRA_INTENT.
        val shared = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/live/$SPRINT"))
        tap("Edit the workout")
        // The save question appears because the workout already has a result (effortCount 1,
        // checked below).
        waitFor("Save Sprint pyramid?")
        compose.onNodeWithText("Save as a new workout").performClick()
        // Saving as new leaves the original in place and adds a copy with the same title, so two
        // workouts now share it.
        until { client.fetchClubWorkouts(RIVERSIDE).count { it.title == "Sprint pyramid" } == 2 }
        assertEquals(1, workout(SPRINT).effortCount)
        tap("Edit the workout")
        waitFor("Save Sprint pyramid?")
        compose.onNodeWithText("Save it anyway").performClick()
        // Saving anyway overwrites the original in place: it gets the shortened blocks, and its
        // result count drops to zero.
        until { workout(SPRINT).let { it.blocks.size == 3 && it.effortCount == 0 } }
    }

    @Test
    fun aPlacementFollowsItsSeriesAgainAndTheWorkoutJoinsAnotherAndOpensOnItsOwn() {
        // The placement is given its own window, opening ten days from now and closing two days
        // later, so the page starts at "Own dates".
        val opens = Instant.now().plus(Duration.ofDays(10))
        runBlocking {
            client.placeWorkout(RIVERSIDE, LADDER, TWO_K, opens, opens.plus(Duration.ofDays(2)))
            client.createSeries(RIVERSIDE, "Spring Sprints")
        }
        showStack { ClubRoute.AdminWorkout(it, workout(TWO_K), ClubContext(isAdmin = true, timeZone = "Europe/London")) }
        waitFor("Own dates")
        tap("Winter Ladder")
        compose.onNodeWithText("Follow the series' dates").performClick()
        waitFor("Follows")
        assertTrue(!workout(TWO_K).ownDates)
        tap("Add to a series")
        compose.onNodeWithText("Spring Sprints").performClick()
        compose.onNodeWithText("Add to the series").performClick()
        until { workout(TWO_K).series!!.any { it.seriesName == "Spring Sprints" } }
        // The dialog itself lists "Spring Sprints", so it has to close first. Otherwise the next
        // waitFor could be met by the dialog's option rather than by the page's new placement
        // line.
        compose.waitUntilDoesNotExist(hasText("Add to the series"), 30_000)
        waitFor("Spring Sprints")
        tap("Open on its own")
        // "Open on its own" is checked through the raw flag, which must be false rather than null.
        until { workout(TWO_K).onItsOwnRaw == false }
    }

    @Test
    fun theClubPageRemovesAWorkoutUndoesItAndCopiesOneOfMine() {
        showStack { ClubRoute.Detail(it) }
        scrollTo(hasContentDescription("Remove"))
        compose.onNodeWithContentDescription("Remove").performClick()
        compose.onNodeWithText("Remove").performClick()
        waitFor("Sprint pyramid removed")
        // The plain fetch leaves out removed workouts, so the workout's absence shows that the
        // removal reached the backend.
        assertTrue(runBlocking { client.fetchClubWorkouts(RIVERSIDE) }.none { it.id == SPRINT })
        tap("Undo")
        // Waiting for the snackbar to go lets the Undo round trip finish before the restore is
        // checked.
        compose.waitUntilDoesNotExist(hasText("Sprint pyramid removed"), 30_000)
        assertTrue(runBlocking { client.fetchClubWorkouts(RIVERSIDE) }.any { it.id == SPRINT })
        tap("Copy one of mine into the club")
        compose.onNodeWithText("Steady 20").performClick()
        // Choosing the member template "Steady 20" should add a club workout with that title.
        until { client.fetchClubWorkouts(RIVERSIDE).any { it.title == "Steady 20" } }
    }

    @Test
    fun anExistingSeriesOpensFromTheListToRenameTakeOutPreviewAndArchive() {
        val stack = showStack { ClubRoute.AdminSeriesList(it, ClubContext(isAdmin = true, timeZone = "Europe/London")) }
        tap("Winter Ladder")
        scrollTo(hasText("2k test"))
        // Several rows show "Take out". onLast clicks the last one in the tree, and the next check
        // confirms it was the 2k test's row.
        compose.onAllNodes(hasText("Take out")).onLast().performClick()
        until { workout(TWO_K).series.isNullOrEmpty() }
        compose.onNodeWithContentDescription("Manage this series").performClick()
        compose.onNodeWithText("Name and description").performClick()
        // Matching on the set-text action picks the field labelled Name rather than any plain text
        // that reads Name.
        compose.onNode(hasSetTextAction() and hasText("Name")).run { performTextClearance(); performTextInput("Winter League") }
        compose.onNodeWithText("Save").performClick()
        // This matches the page's own title, not the text field, so it waits until the editor has
        // closed and the new name is shown.
        scrollTo(hasText("Winter League") and !hasSetTextAction())
        tap("Schedule")
        compose.onNode(hasSetTextAction() and hasText("Days between openings")).run { performTextClearance(); performTextInput("2") }
        compose.onNodeWithText("Preview").performClick()
        // A substring match, because the preview line carries counts around " of 2 move".
        compose.waitUntilAtLeastOneExists(hasText(" of 2 move", substring = true), 30_000)
        compose.onNodeWithText("Cancel").performClick()
        // Cancel throws the preview away, so the stored cadence is still 3, not the 2 typed in.
        assertEquals(3, series("Winter League")!!.cadenceDays)
        compose.onNodeWithContentDescription("Manage this series").performClick()
        // The delete entry shows its reason after a dash and cannot be pressed.
        compose.onNodeWithText("Delete series — $CANNOT_DELETE_REASON").assertIsNotEnabled()
        compose.onNodeWithText("Archive series").performClick()
        until { series("Winter League")!!.archived }
        // Archiving takes the page back to the series list.
        compose.waitUntil(30_000) { stack.last() is ClubRoute.AdminSeriesList }
    }

    @Test
    fun aSeriesTakesANewWorkoutAndIsDeletedWhileItHasNoResults() {
        runBlocking { client.createSeries(RIVERSIDE, "Spring Sprints") }
        val template = runBlocking { client.fetchTemplates() }.first { it.title == "Steady 20" }.asTemplate()
        // This builder returns the workout it creates, so the builder's onMade path runs and the
        // new workout comes back to the series page.
        val stack = showStack(create = { erg -> runBlocking { client.createClubWorkout(RIVERSIDE, template.copy(ergType = erg)) } }) {
            ClubRoute.AdminSeriesList(it, ClubContext(isAdmin = true, timeZone = "Europe/London"))
        }
        tap("Spring Sprints")
        tap("New SkiErg workout")
        waitFor("Steady 20")
        // The new workout is counted in the series.
        until { series("Spring Sprints")!!.workoutCount == 1 }
        compose.onNodeWithContentDescription("Manage this series").performClick()
        compose.onNodeWithText("Delete series").performClick()
        // The second click is the confirmation dialog's button.
        compose.onNodeWithText("Delete").performClick()
        until { series("Spring Sprints") == null }
        compose.waitUntil(30_000) { stack.last() is ClubRoute.AdminSeriesList }
    }

    /**
     * Ids of seeded records that the tests read and change without creating them.
     */
    private companion object {
        val RIVERSIDE: UUID = UUID.fromString("00000c1b-0000-4000-8000-000000000001")
        val LADDER: UUID = UUID.fromString("0000005e-0000-4000-8000-000000000001")
        val TWO_K: UUID = UUID.fromString("0000003e-0000-4000-8000-000000000003")
        val SPRINT: UUID = UUID.fromString("0000003e-0000-4000-8000-000000000004")
    }
}
