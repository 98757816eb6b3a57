/*
 * Runs the member-facing club screens under Robolectric against a BackendStandIn server whose
 * clock is held at this week's Thursday noon in London. It then checks both what the screens show
 * and what the server holds afterwards. Most tests show ClubStackPage with a state list as its
 * stack, so navigation can be read from the list, and onStart or onLeft records what the page
 * hands back. Helpers wait up to 30 seconds for nodes, scroll the page's scrollable node until a
 * matcher is found, and poll the server through runBlocking. One test starts a second server from
 * an edited copy of the seed file and stops it in finally.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.Target
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.stubs.backend.BackendStandIn
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppThemeProvider
import app.zenmerex.android.ui.shared.composeRuleChain
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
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

/** What a member does in a club, through the club screens against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ClubMemberScreensTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRuleChain(compose)

    // The stand-in's week is held on a Thursday noon, so the seed's results fall in the club's week.
    private val london = ZoneId.of("Europe/London")
    /**
     * previousOrSame keeps today when it is a Thursday and otherwise steps back to the last one,
     * e.g. from a Monday three days earlier, then takes 12:00 London time.
     */
    private val thursday = LocalDate.now(london).with(TemporalAdjusters.previousOrSame(DayOfWeek.THURSDAY)).atTime(12, 0).atZone(london).toInstant()
    /**
     * The clock lambda fixes the server's now, so weekly boards and schedules do not depend on
     * when the test runs.
     */
    private val backend = BackendStandIn(clock = { thursday })
    private lateinit var client: SyncClient

    /**
     * A new server per test, because JUnit creates the test class anew for each test.
     */
    @Before fun start() { client = SyncClient(backend.start()) }
    @After fun stop() = backend.stop()

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntilAtLeastOneExists(matcher, 30_000)
    private fun waitFor(text: String) = waitFor(hasText(text))

    private fun scrollTo(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(matcher) }.isSuccess }

    /** Scrolls the page to the first [text] once it is there, then taps it. */
    private fun tap(text: String) {
        // Only a node that takes the tap: the feed may show the same title first, unclickable.
        val target = hasText(text) and hasClickAction() and isEnabled()
        // scrollTo also waits for a matching node to appear, so no separate wait is needed before
        // the click.
        scrollTo(target)
        // onFirst takes the earliest match when several tappable nodes share the text.
        compose.onAllNodes(target).onFirst().performClick()
    }

    private fun until(check: suspend () -> Boolean) = compose.waitUntil(30_000) { runBlocking { check() } }

    /**
     * Reads the club from the server's list by id; single throws if the club is not in it, so
     * joins must happen first.
     */
    private fun club(id: UUID): ClubSummary = runBlocking { client.fetchClubs() }.clubs.single { it.id == id }

    /** The club stack from [first], kept in a list as the app's tab keeps it; [onLeft] runs when the club is left. */
    private fun showStack(
        first: ClubRoute,
        onStart: ((WorkoutTemplate, EffortAdjustment?) -> Unit)? = null,
        onLeft: () -> Unit = {},
    ): MutableList<ClubRoute> {
        val stack = mutableStateListOf(first)
        // onStart is the only hook a test varies here; the others are constant or empty lambdas.
        val env = ClubsEnvironment(client, {}, { 1200 }, { null }, { emptyList() }, { "You" }, {}, onStart, { _, _, _ -> }, { _, _, _ -> })
        compose.setContent {
            AppThemeProvider(dark = false) {
                ClubStackPage(stack.last(), env, { stack += it }, { stack.removeAt(stack.lastIndex) }, onLeft, onReplaceTop = { stack[stack.lastIndex] = it })
            }
        }
        return stack
    }

    @Test
    fun myClubsListTheClubsAndTheAsksStillWaiting() {
        // The join by code stays pending, which is what the waiting line on the list shows.
        runBlocking { client.joinClub("LAKE42") }
        val mine = runBlocking { client.fetchClubs() }
        val opened = mutableListOf<ClubSummary>()
        var joining = false
        compose.setContent {
            // The lists are passed in directly, and the open and join callbacks record the taps
            // for the assertions.
            AppThemeProvider(dark = false) { ClubsView(mine.clubs, mine.pending, true, { opened += it }, { joining = true }, {}) }
        }
        waitFor("Lakeside Masters")
        waitFor("Asked to join · waiting for an admin")
        tap("Riverside Rowing")
        assertEquals(RIVERSIDE, opened.single().id)
        tap("Join with a link or code")
        assertTrue(joining)
    }

    @Test
    fun theClubPageShowsItsWeekAndSortsTheTopList() {
        showStack(ClubRoute.Detail(club(RIVERSIDE)))
        waitFor("4 members")
        waitFor("you own it")
        // Matched as a substring since the count sits inside a longer line.
        waitFor(hasText("4 rowers", substring = true))
        scrollTo(hasContentDescription("Series Winter Ladder"))
        scrollTo(hasText("ALWAYS OPEN"))
        scrollTo(hasText("Sprint pyramid"))
        scrollTo(hasText("Better pacing."))
        scrollTo(hasText("Members · 4"))
        scrollTo(hasContentDescription("1. You", substring = true))
        // Tapping W re-sorts the top list, after which another member is first.
        compose.onNode(hasText("W") and hasClickAction()).performClick()
        scrollTo(hasContentDescription("1. Ben", substring = true))
    }

    @Test
    fun aSeriesPageShowsItsPlacesAndWhoTurnedUp() {
        showStack(ClubRoute.Detail(club(RIVERSIDE)))
        scrollTo(hasContentDescription("Series Winter Ladder"))
        compose.onNodeWithContentDescription("Series Winter Ladder").performClick()
        // Matched as a substring since the count sits inside a longer line.
        waitFor(hasText("2 of 3 out", substring = true))
        waitFor(hasContentDescription("1st of 4", substring = true))
        scrollTo(hasText("2k test"))
        // Board rows describe themselves as rank, name and how many of the series' workouts were
        // done.
        scrollTo(hasContentDescription("1, You · you, 2 of 2"))
        scrollTo(hasContentDescription("3, Ben, 1 of 2"))
    }

    @Test
    fun twoMembersOfOneNameTiedOnTheBoardBothShow() {
        // Chloe is tied with Ben at 3 on the Winter Ladder; here she is called Ben too.
        val seed = File.createTempFile("seed", ".json").apply { deleteOnExit() }
        // Reads the seed relative to the working directory and replaces every quoted occurrence of
        // one name with another, giving two tied members the same name.
        seed.writeText(File("stubs/backend/seed.json").readText().replace("\"Chloe\"", "\"Ben\""))
        val named = BackendStandIn(seed, clock = { thursday })
        // Replaces the client made in start, so the screens talk to this edited server; the server
        // from start is still stopped in stop.
        client = SyncClient(named.start())
        try {
            showStack(ClubRoute.Detail(club(RIVERSIDE)))
            scrollTo(hasContentDescription("Series Winter Ladder"))
            compose.onNodeWithContentDescription("Series Winter Ladder").performClick()
            scrollTo(hasContentDescription("3, Ben, 1 of 2"))
            // The wait ends only when two rows carry the identical description.
            compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("3, Ben, 1 of 2")).fetchSemanticsNodes().size == 2 }
        } finally {
            // Stopped in finally so this server goes down even when a wait times out.
            named.stop()
        }
    }

    @Test
    fun aWorkoutPageShowsItsBoardAndOpensTheWholeBoard() {
        val stack = showStack(ClubRoute.Detail(club(RIVERSIDE)))
        tap("30 min steady")
        // Matched as a substring, with a space before the percent sign as the page writes it.
        waitFor(hasContentDescription("50 % have rowed it", substring = true))
        // Its neighbours in the series, the board's top with your row, the plan and your attempt.
        scrollTo(hasText("4 × 500 m"))
        scrollTo(hasText("2k test"))
        scrollTo(hasText("Ana"))
        scrollTo(hasText("You"))
        scrollTo(hasText("THE PLAN"))
        scrollTo(hasText("PB"))
        tap("Open the board")
        waitFor("2 results")
        // Opening the board pushes a Board route onto the stack.
        assertTrue(stack.last() is ClubRoute.Board)
    }

    @Test
    fun startingAClubWorkoutHandsOnItsPlanAndEffort() {
        val now = Instant.now()
        val plan = WorkoutTemplate(UUID.randomUUID(), "Threshold 3k", listOf(Block(work = Duration.Distance(3000), target = Target(pbOffset = 2.0))), now, now)
        // The workout is created on the server first so the page opens on a real item.
        val item = runBlocking { client.createClubWorkout(RIVERSIDE, plan) }
        val started = mutableListOf<Pair<WorkoutTemplate, EffortAdjustment?>>()
        showStack(ClubRoute.Workout(club(RIVERSIDE), item), onStart = { t, a -> started += t to a })
        waitFor("Effort 100 %")
        // Each Harder tap adds one percent, so two taps take 100 to 102.
        repeat(2) { compose.onNodeWithContentDescription("Harder").performScrollTo().performClick() }
        waitFor("Start · 102 %")
        compose.onNodeWithContentDescription("Start Threshold 3k").performScrollTo().performClick()
        val (template, effort) = started.single()
        // The plan's blocks arrive unchanged, and the effort goes separately as 102 percent.
        assertEquals(plan.blocks, template.blocks)
        assertEquals(102, effort?.percent)
    }

    @Test
    fun anAdminPromotesDemotesAndRemovesMembersAndTheListFollows() {
        showStack(ClubRoute.Detail(club(RIVERSIDE)))
        tap("Members · 4")
        // Counts nodes whose text is exactly admin, which are the role labels in the member list.
        fun admins() = compose.onAllNodes(hasText("admin")).fetchSemanticsNodes().size
        waitFor("Chloe")
        assertEquals(1, admins())
        compose.onNodeWithContentDescription("Manage Ben").performClick()
        compose.onNodeWithText("Promote to admin").performClick()
        // The list updates asynchronously, so the count is polled rather than checked once.
        compose.waitUntil(30_000) { admins() == 2 }
        compose.onNodeWithContentDescription("Manage Ben").performClick()
        compose.onNodeWithText("Demote to member").performClick()
        compose.waitUntil(30_000) { admins() == 1 }
        compose.onNodeWithContentDescription("Manage Chloe").performClick()
        compose.onNodeWithText("Remove from club").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Chloe")).fetchSemanticsNodes().isEmpty() }
        // The remaining members must be in this order, without the removed one.
        assertEquals(listOf("You", "Ana", "Ben"), runBlocking { client.fetchClubDetail(RIVERSIDE) }.members!!.map { it.username })
    }

    @Test
    fun leavingAClubTakesYouOut() {
        runBlocking { client.joinClub("HARBOUR") }
        var left = false
        showStack(ClubRoute.Detail(club(HARBOUR)), onLeft = { left = true })
        waitFor("3 members")
        compose.onNodeWithContentDescription("Manage this club").performClick()
        // The first Leave club is the menu item and opens a confirmation; the second, with the
        // same text, confirms.
        compose.onNodeWithText("Leave club").performClick()
        waitFor("Leave Harbour Ergs?")
        compose.onNodeWithText("Leave club").performClick()
        // onLeft firing is the signal that leaving has finished.
        compose.waitUntil(30_000) { left }
        assertTrue(runBlocking { client.fetchClubs() }.clubs.none { it.id == HARBOUR })
    }

    private companion object {
        /**
         * Ids that match clubs in the server's seed data.
         */
        val RIVERSIDE: UUID = UUID.fromString("00000c1b-0000-4000-8000-000000000001")
        val HARBOUR: UUID = UUID.fromString("00000c1b-0000-4000-8000-000000000002")
    }
}
