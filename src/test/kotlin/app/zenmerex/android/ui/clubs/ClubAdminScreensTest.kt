package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import app.zenmerex.android.stubs.backend.BackendStandIn
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ReleaseMode
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppThemeProvider
import app.zenmerex.android.ui.shared.composeRuleChain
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

/** The club screens against the backend stand-in: what an admin taps reaches the server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ClubAdminScreensTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRuleChain(compose)

    private val backend = BackendStandIn()
    private lateinit var client: SyncClient

    @Before fun start() { client = SyncClient(backend.start()) }
    @After fun stop() = backend.stop()

    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /** Scrolls the page's list to [text] once it is there, then taps it. */
    private fun tap(text: String) {
        scrollTo(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun scrollTo(text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    private fun until(check: suspend () -> Boolean) = compose.waitUntil(10_000) { runBlocking { check() } }

    /** The club stack from [first], an admin's view of Riverside, kept in a list as the app's tab keeps it. */
    private fun showStack(first: (ClubSummary) -> ClubRoute): MutableList<ClubRoute> {
        val stack = mutableStateListOf(first(ClubSummary(RIVERSIDE, "Riverside Rowing", role = "admin")))
        val env = ClubsEnvironment(client, {}, { null }, { null }, { emptyList() }, { "You" }, {}, null, { _, _, _ -> }, { _, _, _ -> })
        compose.setContent {
            AppThemeProvider(dark = false) {
                ClubStackPage(stack.last(), env, { stack += it }, { stack.removeAt(stack.lastIndex) }, {}, onReplaceTop = { stack[stack.lastIndex] = it })
            }
        }
        return stack
    }

    @Test
    fun adminRowsInviteAndOpenJoining() {
        val opened = mutableListOf<ClubAdminDestination>()
        compose.setContent {
            AppThemeProvider(dark = false) { ClubAdminView(RIVERSIDE, "Riverside Rowing", client = client, onOpen = { opened += it }) }
        }
        waitFor("Europe/London")
        tap("Create a personal invite")
        waitFor("Personal invite")
        assertEquals(1, runBlocking { client.fetchClubInvites(RIVERSIDE) }.count { it.isOpen })
        tap("Requests to join")
        assertEquals("Dmitri", (opened.single() as ClubAdminDestination.Requests).requests.single().name)
        tap("Let anyone who asks join")
        until { client.fetchClubDetail(RIVERSIDE).autoApproveRequests }
        // With joins open to all, the personal invite rows give way.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("New personal invite")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun approvingARequestHidesItAndLetsThePersonIn() {
        val requests = runBlocking { client.fetchClubRequests(RIVERSIDE) }
        compose.setContent {
            AppThemeProvider(dark = false) { ClubRequestsView(RIVERSIDE, "Riverside Rowing", requests, client = client) }
        }
        compose.onNodeWithText("Approve").performClick()
        waitFor("Sem pedidos pendentes.")
        assertTrue(runBlocking { client.fetchClubDetail(RIVERSIDE) }.members!!.any { it.username == "Dmitri" })
    }

    @Test
    fun theStackOpensAdminFromTheClubPageAndHidesAWorkout() {
        val stack = showStack { ClubRoute.Detail(it) }
        waitFor("4 members")
        compose.onNodeWithContentDescription("Manage this club").performClick()
        compose.onNodeWithText("Admin club").performClick()
        // The row hands on the workouts it holds, so it is tapped once the series value shows the load is done.
        scrollTo("1 running")
        tap("Club workouts")
        tap("Sprint pyramid")
        tap("Hide from members")
        until { client.fetchClubWorkouts(RIVERSIDE, includeArchived = true).first { it.id == SPRINT }.hidden }
        assertTrue(stack.last() is ClubRoute.AdminWorkout)
    }

    @Test
    fun aNewSeriesOpensForAdminAndTakesANewSchedule() {
        val stack = showStack { ClubRoute.AdminSeriesList(it) }
        waitFor("Winter Ladder")
        compose.onNodeWithContentDescription("New series").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Spring Sprints")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { stack.last() is ClubRoute.AdminSeries }
        tap("Schedule")
        compose.onNodeWithText("One by one").performClick()
        compose.onNode(hasSetTextAction() and hasText("Days between openings")).performTextInput("2")
        compose.onNodeWithText("Preview").performClick()
        waitFor("0 of 0 move")
        compose.onNodeWithText("Apply").performClick()
        until { client.fetchClubSeries(RIVERSIDE).any { it.name == "Spring Sprints" && it.releaseMode == ReleaseMode.Sequence && it.cadenceDays == 2 } }
    }

    private companion object {
        val RIVERSIDE: UUID = UUID.fromString("00000c1b-0000-4000-8000-000000000001")
        val SPRINT: UUID = UUID.fromString("0000003e-0000-4000-8000-000000000004")
    }
}
