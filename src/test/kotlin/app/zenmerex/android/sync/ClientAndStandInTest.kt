/*
 * Starts a new BackendStandIn for each test, points a SyncClient at the address start() returns,
 * and checks results against the data the server starts with. The tests cover club joining, join
 * requests, hidden workouts, edits that cost results, and error answers. One test also builds a
 * SyncCoordinator over LocalStores in a temporary directory to check pulling templates, version
 * cost and deletion. @After stops the server, and one test stops it early so that a request fails.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.persistence.LocalStores
import app.zenmerex.android.stubs.backend.BackendStandIn
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Each test writes through [SyncClient] to the running stand-in and reads the outcome back. */
class ClientAndStandInTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own server and starting
     * data.
     */
    private val backend = BackendStandIn()
    private lateinit var client: SyncClient

    @Before fun start() { client = SyncClient(backend.start()) }
    @After fun stop() = backend.stop()

    @Test fun joiningByCodeFollowsTheClubsPolicy() = runBlocking {
        val joined = client.joinClub("harbour")
        assertEquals("joined", joined.status)
        val detail = client.fetchClubDetail(joined.club.id)
        assertEquals(3, detail.memberCount)
        assertTrue(detail.members!!.any { it.isMe && it.username == "You" })
        // "HARBOUR" matches the club joined as "harbour", so join codes match regardless of case.
        assertEquals("already_a_member", client.joinClub("HARBOUR").status)
        // A club that asks first lists the ask as pending instead of letting the member in.
        val asked = client.joinClub("LAKE42", "Hello")
        assertEquals("asked", asked.status)
        val mine = client.fetchClubs()
        assertEquals(listOf(asked.club.id), mine.pending.map { it.clubId })
        assertFalse(mine.clubs.any { it.id == asked.club.id })
        // A personal invite lets the member in without asking.
        assertEquals(asked.club.id, client.redeemClubInvite("lakeside-welcome").clubId)
        // After redeeming the invite the pending ask is gone and the club is listed as joined.
        assertTrue(client.fetchClubs().let { now -> now.pending.isEmpty() && now.clubs.any { it.id == asked.club.id } })
    }

    @Test fun approvingARequestLetsThePersonIn() = runBlocking {
        // `single()` requires exactly one pending request in the starting data.
        val request = client.fetchClubRequests(RIVERSIDE).single()
        assertEquals("Dmitri", request.name)
        client.approveJoinRequest(RIVERSIDE, request.id)
        assertTrue(client.fetchClubRequests(RIVERSIDE).isEmpty())
        assertTrue(client.fetchClubDetail(RIVERSIDE).members!!.any { it.username == "Dmitri" })
    }

    @Test fun hiddenWorkoutsStayListedForAdmins() = runBlocking {
        assertTrue(client.setClubWorkoutHidden(RIVERSIDE, LADDER_FIRST, true).hidden)
        val listed = client.fetchClubWorkouts(RIVERSIDE).first { it.id == LADDER_FIRST }
        assertTrue(listed.hidden)
        // The ladder's first piece has closed; the board ranks Ana's 445.2 s before your best of 449.5 s.
        assertEquals(ScheduleState.Closed, listed.state)
        assertEquals(2, listed.myResult?.rank)
        assertEquals(100, listed.donePercent)
    }

    @Test fun editingAWorkoutWithResultsAsksFirst() = runBlocking {
        val workout = client.fetchClubWorkouts(RIVERSIDE).first { it.id == LADDER_FIRST }
        // Replaces the workout's blocks with 2 × 1000 m while keeping its other fields.
        val draft = workout.asTemplate().copy(blocks = listOf(Block(work = Duration.Distance(1000), repeats = 2)))
        val ask = client.editClubWorkout(RIVERSIDE, LADDER_FIRST, draft, null)
        assertTrue(ask.needsDecision)
        assertEquals(5, ask.losing)
        // Asking without a mode removes nothing; the board still holds four entries.
        assertEquals(4, client.fetchClubLeaderboard(RIVERSIDE, LADDER_FIRST).size)
        val reset = client.editClubWorkout(RIVERSIDE, LADDER_FIRST, draft, ClubWorkoutEditMode.Reset)
        assertEquals("reset", reset.outcome)
        // Choosing Reset clears the leaderboard.
        assertTrue(client.fetchClubLeaderboard(RIVERSIDE, LADDER_FIRST).isEmpty())
    }

    @Test fun coordinatorPullsTemplatesAndAsksAboutVersionCost() = runBlocking {
        val base = Files.createTempDirectory("realm").toFile()
        val stores = LocalStores(AppEnvironment.Next.storage(AppEnvironment.Next), base)
        val coordinator = SyncCoordinator(client, stores.templates)
        val pulled = coordinator.refresh()
        assertEquals(setOf("Sprint pyramid", "Steady 20"), pulled.map { it.title }.toSet())
        assertTrue(coordinator.status.value is SyncCoordinator.Status.Synced)
        val pyramid = pulled.first { it.title == "Sprint pyramid" }
        val changed = pyramid.copy(blocks = pyramid.blocks.drop(1), updatedAt = Instant.now())
        // Dropping a block costs one result, while a change of title alone costs nothing and
        // yields null.
        assertEquals(1, coordinator.versionCost(changed)?.resultCount)
        assertNull(coordinator.versionCost(pyramid.copy(title = "Pyramid")))
        coordinator.deleteTemplate(pyramid.id)
        // Deleting on the backend and in the local store means the next refresh lists only "Steady
        // 20".
        stores.templates.delete(pyramid.id)
        assertEquals(listOf("Steady 20"), coordinator.refresh().map { it.title })
        base.deleteRecursively()
        // Ends the block with Unit, because otherwise runBlocking would return the Boolean from
        // deleteRecursively, and JUnit test methods must return Unit.
        Unit
    }

    @Test fun failuresCarryTheServersAnswer() = runBlocking {
        val missing = runCatching { client.fetchClubLeaderboard(RIVERSIDE, UUID.randomUUID()) }.exceptionOrNull()
        assertTrue(missing is SyncError && missing.isNotFound)
        val refused = runCatching { client.joinClub("NOPE") }.exceptionOrNull() as SyncError
        assertEquals("No club uses the code NOPE.", refused.message)
        val expired = runCatching { client.redeemClubInvite("harbour-old") }.exceptionOrNull() as SyncError
        // The error keeps both the HTTP status and the server's message text.
        assertEquals(410 to "That invite has expired. Ask the club for a new one.", expired.status to expired.message)
        backend.stop()
        // Once the server is stopped, the request must end in some exception.
        assertNotNull(runCatching { client.fetchClubs() }.exceptionOrNull())
    }

    private companion object {
        val RIVERSIDE: UUID = UUID.fromString("00000c1b-0000-4000-8000-000000000001")
        val LADDER_FIRST: UUID = UUID.fromString("0000003e-0000-4000-8000-000000000001")
    }
}
