/*
 * Runs the club admin screens under Robolectric against a BackendStandIn server, then checks
 * through a SyncClient that each tap reached the server. Screens are shown either on their own or
 * through ClubStackPage, with a state list as the navigation stack. Pushes, pops and top
 * replacements from the page therefore show up in that list. Because calls are asynchronous, every
 * step waits up to 30 seconds: taps wait for the node to exist and be enabled, and until polls a
 * suspend check with runBlocking. The last test checks two plain helpers without any UI.
 */
package app.zenmerex.android.ui.clubs

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.stubs.backend.BackendStandIn
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppThemeProvider
import app.zenmerex.android.ui.shared.composeRuleChain
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The club screens against the backend stand-in: what an admin taps reaches the server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ClubAdminScreensTest {
    /**
     * An activity-backed rule, so tests can reach the activity's content resolver, clipboard and
     * started activities through Robolectric.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules = composeRuleChain(compose)

    private val backend = BackendStandIn()
    private lateinit var client: SyncClient

    /**
     * JUnit builds a new test instance per test, so each test gets its own server and changes to
     * codes, members or colour do not carry over.
     */
    @Before fun start() { client = SyncClient(backend.start()) }
    @After fun stop() = backend.stop()

    /**
     * Waits because screens fill in only after their server calls return.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 30_000)

    /** Scrolls the page's list to [text] once it is there, then taps it once it takes taps (no admin action running). */
    private fun tap(text: String) {
        scrollTo(text)
        compose.waitUntilAtLeastOneExists(hasText(text) and isEnabled(), 30_000)
        compose.onNodeWithText(text).performClick()
    }

    private fun scrollTo(text: String) =
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * Polls the server rather than the UI, so a test can wait for the effect of a tap to land.
     */
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(30_000) { runBlocking { check() } }

    /** The club stack from [first], an admin's view of Riverside, kept in a list as the app's tab keeps it. */
    private fun showStack(onOpenUrl: (String) -> Unit = {}, first: (ClubSummary) -> ClubRoute): MutableList<ClubRoute> {
        // Seeds the stack with the RIVERSIDE club marked as admin; the first lambda chooses which
        // route the test starts on.
        val stack = mutableStateListOf(first(ClubSummary(RIVERSIDE, "Riverside Rowing", role = "admin")))
        // Apart from the client and onOpenUrl, every hook is a constant lambda, an empty one or
        // null.
        val env = ClubsEnvironment(client, onOpenUrl, { null }, { null }, { emptyList() }, { "You" }, {}, null, { _, _, _ -> }, { _, _, _ -> })
        compose.setContent {
            AppThemeProvider(dark = false) {
                // Push appends, back removes the last entry and onReplaceTop overwrites it, so the
                // shown page is always stack.last().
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
        // The invite tap must have created exactly one open invite on the server.
        assertEquals(1, runBlocking { client.fetchClubInvites(RIVERSIDE) }.count { it.isOpen })
        tap("Requests to join")
        // The requests row hands the fetched requests to onOpen instead of navigating, so the
        // seeded requester can be read from the recorded destination.
        assertEquals("Dmitri", (opened.single() as ClubAdminDestination.Requests).requests.single().name)
        tap("Let anyone who asks join")
        until { client.fetchClubDetail(RIVERSIDE).autoApproveRequests }
        // With joins open to all, the personal invite rows give way.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("New personal invite")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun approvingARequestHidesItAndLetsThePersonIn() {
        // Requests are fetched up front because ClubRequestsView takes them as a parameter.
        val requests = runBlocking { client.fetchClubRequests(RIVERSIDE) }
        compose.setContent {
            AppThemeProvider(dark = false) { ClubRequestsView(RIVERSIDE, "Riverside Rowing", requests, client = client) }
        }
        compose.onNodeWithText("Approve").performClick()
        // The empty-list message shows the approved request has left the page before the server is
        // checked for the new member.
        waitFor("Sem pedidos pendentes.")
        assertTrue(runBlocking { client.fetchClubDetail(RIVERSIDE) }.members!!.any { it.username == "Dmitri" })
    }

    @Test
    fun theStackOpensAdminFromTheClubPageAndHidesAWorkout() {
        // Starts on the club page, so the admin page is reached through the menu and each further
        // page pushes onto the stack.
        val stack = showStack { ClubRoute.Detail(it) }
        waitFor("4 members")
        compose.onNodeWithContentDescription("Manage this club").performClick()
        compose.onNodeWithText("Admin club").performClick()
        // The row hands on the workouts it holds, so it is tapped once the series value shows the load is done.
        scrollTo("1 running")
        tap("Club workouts")
        tap("Sprint pyramid")
        tap("Hide from members")
        // The server is polled by id, including archived workouts, until the hidden flag is set.
        until { client.fetchClubWorkouts(RIVERSIDE, includeArchived = true).first { it.id == SPRINT }.hidden }
        // Hiding leaves the admin workout page on top rather than popping back.
        assertTrue(stack.last() is ClubRoute.AdminWorkout)
    }

    private fun showAdmin() = showStack { ClubRoute.Admin(it) }

    private suspend fun riverside() = client.fetchClubDetail(RIVERSIDE)

    @Test
    fun timeZonePageSetsTheZone() {
        showAdmin()
        tap("Time zone")
        tap("America/New York")
        // The picker shows the zone with a space, while the server stores the underscored id.
        until { riverside().timeZone == "America/New_York" }
    }

    @Test
    fun ergChoiceShowsTheConvertedCount() {
        showAdmin()
        tap("Any erg")
        compose.onNodeWithText("SkiErg").performClick()
        // Picking an erg shows how many workouts were converted, and the club's erg type on the
        // server changes to match.
        waitFor("4 workouts converted to SkiErg")
        assertEquals(ErgType.Skierg, runBlocking { riverside() }.ergType)
    }

    @Test
    fun aPickedPictureIsCroppedAndUploaded() {
        val uri = Uri.parse("content://pictures/boat.png")
        // Serves a real 300 by 200 PNG for the content URI, so the page has an image it can decode
        // and crop before uploading.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        showAdmin()
        tap("Choose")
        // Lets the picker launch settle before Robolectric's shadow is asked for the started
        // activity.
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // Feeds the URI back as an OK result to the picker's request.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { riverside().hasImage }
        // Once the club has an image, the button text changes from Choose to Change.
        waitFor("Change")
    }

    @Test
    fun colourPageSetsASwatchACustomHexAndNone() {
        showAdmin()
        tap("Club colour")
        compose.waitUntilAtLeastOneExists(hasContentDescription("#2E9E5B"), 30_000)
        compose.onNodeWithContentDescription("#2E9E5B").performClick()
        // The page marks the swatch once the set has returned and emptied the custom field.
        compose.waitUntilAtLeastOneExists(hasContentDescription("#2E9E5B") and isSelected(), 30_000)
        assertEquals("#2E9E5B", runBlocking { riverside() }.brandColour)
        // The custom field is found by its content description, which spells out the expected
        // #RRGGBB form.
        compose.onNodeWithContentDescription("Club colour, #RRGGBB").performTextInput("#123ABC")
        tap("Use")
        until { riverside().brandColour == "#123ABC" }
        tap("No colour")
        // No colour clears the club's colour to null on the server.
        until { riverside().brandColour == null }
    }

    @Test
    fun clubLinkCopiesAndANewLinkChangesTheCode() {
        showAdmin()
        scrollTo("Code RIVER7")
        compose.onNodeWithContentDescription("Copy club link").performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        // The copied link is the backend URL, then /join/, then the current code.
        assertEquals("${backend.url}/join/RIVER7", clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap("New link")
        // The first New link opens a confirmation; the second tap targets the dialog's button,
        // found through its dialog ancestor since both carry the same text.
        compose.onNode(hasText("New link") and hasAnyAncestor(isDialog())).performClick()
        until { riverside().joinCode != "RIVER7" }
        // The page must now show the regenerated code read back from the server.
        scrollTo("Code ${runBlocking { riverside() }.joinCode}")
    }

    @Test
    fun invitesPageListsAnOpenInvite() {
        runBlocking { client.createClubInvite(RIVERSIDE) }
        showAdmin()
        tap("Invites")
        // Matched as a substring because the row continues with the expiry day.
        compose.waitUntilAtLeastOneExists(hasText("Open · expires ", substring = true), 30_000)
    }

    @Test
    fun decliningARequestKeepsThePersonOut() {
        showAdmin()
        tap("Requests to join")
        compose.onNodeWithText("Decline").performClick()
        waitFor("Sem pedidos pendentes.")
        assertTrue(runBlocking { client.fetchClubRequests(RIVERSIDE) }.isEmpty())
        assertFalse(runBlocking { riverside() }.members!!.any { it.username == "Dmitri" })
    }

    @Test
    fun historyPagesBackToTheOlderEntries() {
        // Twenty code changes add history entries, so the first page no longer reaches the club's
        // creation and Older must load it.
        runBlocking { repeat(20) { client.regenerateClubCode(RIVERSIDE) } }
        showAdmin()
        tap("History")
        tap("Older")
        scrollTo("Created the club.")
    }

    @Test
    fun pulseShowsWhoRowsAndTheRunningSeries() {
        showAdmin()
        tap("Pulse")
        scrollTo("Winter Ladder")
        // An activity row starts with a member's name and a middle dot; the rest varies, so only
        // the start is matched.
        compose.waitUntilAtLeastOneExists(hasText("Chloe · ", substring = true), 30_000)
    }

    @Test
    fun openOnTheWebHandsTheAdminUrlOn() {
        val opened = mutableListOf<String>()
        showStack(opened::add) { ClubRoute.Admin(it) }
        tap("Open admin on the web")
        compose.waitUntil(30_000) { opened.isNotEmpty() }
        // The web admin URL is the backend URL with the club id under /web/clubs/.
        assertEquals("${backend.url}/web/clubs/$RIVERSIDE/admin", opened.single())
    }

    @Test
    fun inviteExpiryFallsOnTheClubsDayAndNamesCompareTrimmed() {
        val lateEvening = Instant.parse("2026-03-01T23:30:00Z")
        // Half an hour before midnight UTC is still that day in London but already the next day in
        // Sydney, so the expiry day follows the club's zone.
        assertEquals("1 Mar 2026", inviteExpiryDay(lateEvening, ClubSchedule.of("Europe/London")))
        assertEquals("2 Mar 2026", inviteExpiryDay(lateEvening, ClubSchedule.of("Australia/Sydney")))
        // Names compare after trimming, so surrounding spaces are no change while a different name
        // is.
        assertTrue(clubNameUnchanged(" Riverside Rowing ", "Riverside Rowing"))
        assertFalse(clubNameUnchanged("Riverside Rowers", "Riverside Rowing"))
    }

    private companion object {
        /**
         * Ids that match clubs and workouts in the server's seed data.
         */
        val RIVERSIDE: UUID = UUID.fromString("00000c1b-0000-4000-8000-000000000001")
        val SPRINT: UUID = UUID.fromString("0000003e-0000-4000-8000-000000000004")
    }
}
