/*
 * Checks the session model's clock with no UI. The main looper is advanced by hand, so time passes
 * only in row, and each assertion reads stage, step index and time left together. The template
 * holds two 60-second pieces with 10 seconds of rest, and the three skips show it runs as three
 * steps.
 */
package app.zenmerex.android.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionModelTest {
    @get:Rule
    val fresh = FreshStart()

    /**
     * idleFor moves the looper's clock forward and runs everything that falls due in that span.
     */
    private fun row(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))

    @Test
    fun pauseHoldsTheStepAndSkipEndsItAtWhatWasRowed() {
        val app = AppObjects(ApplicationProvider.getApplicationContext<Application>())
        val session = app.session
        val now = Instant.now()
        session.start(WorkoutTemplate(UUID.randomUUID(), "Pieces", listOf(Block(work = Duration.Time(60), rest = Duration.Time(10), repeats = 2)), createdAt = now, updatedAt = now), EffortAdjustment(1.0))
        fun shown() = session.progress.value!!.let { Triple(it.stage, it.step?.index, it.left) }

        // Before any time passes the session is armed, and the first step shows its full minute.
        assertEquals(Triple(SessionModel.Stage.Armed, 0, "1:00"), shown())
        row(30)
        assertEquals(ErgType.Rower, session.connectedErgType.value)
        // After 30 seconds the erg reports as a rower and step 0 is rowing.
        assertEquals(Triple(SessionModel.Stage.Rowing, 0, "0:31"), shown())
        session.pause()
        row(20)
        // While paused, 20 seconds pass with no change to the time left.
        assertEquals(Triple(SessionModel.Stage.Rowing, 0, "0:31"), shown())
        session.resume()
        row(10)
        // Once resumed, 10 more seconds take it from 0:31 to 0:21.
        assertEquals(Triple(SessionModel.Stage.Rowing, 0, "0:21"), shown())
        session.skip()
        // Skip moves to step 1, the rest, shown at its full 10 seconds.
        assertEquals(Triple(SessionModel.Stage.Rowing, 1, "0:10"), shown())
        session.skip()
        session.skip()
        assertEquals(SessionModel.Stage.Finished, shown().first)
        // Skipped steps are stored with what was rowed of them, not their planned length.
        runBlocking { session.end() }
        // Step 0 records the 39.5 seconds rowed before the skip; the two skipped later steps
        // record 0.
        assertEquals(listOf(39.5, 0.0, 0.0), runBlocking { app.realm.value.sessions.all() }.single().performedRuns.map { it.seconds })
    }
}
