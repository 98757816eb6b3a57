/*
 * Checks refreshAllTabs against the backend that FreshStart provides, building AppObjects directly
 * with no activity. A session saved locally first is what history should list and what the 5k best
 * should come from. With an unknown sign-in, the refresh throws a SyncError with status 401 after
 * history has loaded, leaving the later tabs empty. With a new account, every tab fills and the
 * sync status reaches Synced.
 */
package app.zenmerex.android.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.zenmerex.android.domain.Session
import app.zenmerex.android.stubs.signin.SignInStandIn
import app.zenmerex.android.sync.SyncCoordinator
import app.zenmerex.android.sync.SyncError
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshAllTabsTest {
    @get:Rule
    val fresh = FreshStart()

    @Test
    fun refreshesTheTabsInOrderAndStopsAtTheFirstFailure() = runBlocking {
        val app = AppObjects(ApplicationProvider.getApplicationContext<Application>())
        val fiveK = Session(UUID.randomUUID(), Instant.now(), totalSeconds = 1230.0, totalMeters = 5000.0)
        app.realm.value.sessions.save(fiveK, null, null, emptyList(), null, null)
        // The argument order is the refresh order: a failure in one tab stops the tabs after it.
        suspend fun refresh() = refreshAllTabs(app.history, app.workouts, app.benchmarks, app.clubs, app.settings)

        // A member the backend doesn't know: history refreshes, then the workouts' sync is refused.
        app.signIn("not-a-member")
        val refused = runCatching { refresh() }.exceptionOrNull()
        assertEquals(401, (refused as SyncError).status)
        assertEquals(listOf(fiveK), app.history.sessions.value.map { it.session })
        assertNull(app.benchmarks.pb5kSeconds.value)
        assertNull(app.clubs.clubs.value)
        assertEquals(SyncCoordinator.Status.Idle, app.settings.current.value.syncStatus)

        app.signIn(SignInStandIn.createAccount())
        refresh()
        assertTrue(app.workouts.templates.value.any { it.title == "Steady 20" })
        // 1230 is the saved session's 1230.0 seconds over its 5000 metres, read back as whole
        // seconds.
        assertEquals(1230, app.benchmarks.pb5kSeconds.value)
        assertTrue(app.clubs.clubs.value.orEmpty().any { it.name == "Riverside Rowing" })
        assertTrue(app.settings.current.value.syncStatus is SyncCoordinator.Status.Synced)
    }
}
