/*
 * Runs whole sessions through MainActivity, with time advanced by hand so that steps and cues
 * arrive in a fixed order. saved stores a template and reloads the Workouts tab; started also
 * presses Start and finishes the voice's initialisation by hand. row advances the main looper a
 * quarter second at a time and drains the cue-audio thread on both sides of each tick. Assertions
 * read spoken text from the text-to-speech shadow, service starts and stops from the application
 * shadow, and stored sessions from the history model.
 */
package app.zenmerex.android.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ActivityInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.ui.live.LiveSessionState
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SessionRunTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    /**
     * Looked up through the activity's view-model store on each read, so it is the same AppObjects
     * the screens use.
     */
    private val app get() = ViewModelProvider(compose.activity)[AppObjects::class.java]

    /** Past onboarding, with [block] stored as the workout [title]. */
    private fun saved(title: String, block: Block): WorkoutTemplate {
        compose.onNodeWithText("Skip").performClick()
        val now = Instant.now()
        val template = WorkoutTemplate(UUID.randomUUID(), title, listOf(block), createdAt = now, updatedAt = now)
        // Reloading after the direct save lets the Workouts tab list the template without a sync.
        runBlocking { app.realm.value.templates.save(template); app.workouts.reload() }
        return template
    }

    /** Starts [title] from the Workouts tab and readies the voice; returns the voice's shadow. */
    private fun started(title: String, block: Block): ShadowTextToSpeech {
        saved(title, block)
        compose.onNodeWithText("Start").performClick()
        // The voice engine appears once the session starts, so the test waits for an instance
        // before taking its shadow.
        compose.waitUntil(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The success callback is invoked here by hand to complete initialisation before any cue
        // is due.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }
    }

    /** The erg rows on, a quarter second at a time; the voice's thread takes what was asked before the clock moves, then speaks what is due. */
    private fun row(seconds: Int) = repeat(seconds * 4) {
        // Draining before the tick delivers cues asked for earlier; draining after it speaks what
        // the tick made due, instead of leaving it for the next quarter second.
        voiceThread()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
        voiceThread()
    }

    /**
     * Only loopers whose thread is named cue-audio are drained; idle runs their queued work
     * without moving their clock.
     */
    private fun voiceThread() = ShadowLooper.getAllLoopers().filter { it.thread.name == "cue-audio" }.forEach { shadowOf(it).idle() }

    /** What was said aloud, without the silent warm-ups. */
    private fun ShadowTextToSpeech.said() = spokenTextList.filter { it != "ok" }

    /**
     * index picks among nodes sharing a label, such as the two Done or Dark entries on one screen.
     */
    private fun tap(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test
    fun aTimedSessionRunsInTheForegroundAndIsStoredWhenItEnds() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val voice = started("Two by one", Block(work = Duration.Time(60), rest = Duration.Time(10), repeats = 2))
        assertEquals(LiveSessionState(LiveSessionState.Phase.Active, "Two by one"), app.session.state.value)
        // Robolectric only records the start request, so the captured intent is handed to a
        // service built here, and the notification is read after its start command.
        val started = shadowOf(context).nextStartedService
        assertEquals(SessionForegroundService::class.java.name, started.component?.className)
        Robolectric.buildService(SessionForegroundService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(SessionForegroundService.NOTIFICATION_ID)
        assertEquals("Rowing Two by one", notification.extras.getString(Notification.EXTRA_TEXT))

        // The stand-in erg rows: the first minute and the rest go by ("Done." between), the second piece runs.
        row(75)
        // The label names the third step, which is the second 60-second piece.
        compose.onNodeWithText("Step 3 · 1:00").assertExists()
        compose.waitUntil(5_000) { "Done." in voice.spokenTextList }

        // Options: landscape, then leaving for the tabs resets it; the notification's tap raises the session.
        compose.onNodeWithText("Options").performClick()
        compose.onNodeWithText("Landscape").performScrollTo().performClick()
        // Choosing Landscape sets the activity's requested orientation directly.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, compose.activity.requestedOrientation)
        compose.onNodeWithText("Leave session").performScrollTo().performClick()
        // Leaving the session resets the orientation, and the End button disappears, yet the
        // session stays active.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, compose.activity.requestedOrientation)
        compose.onNodeWithText("End").assertDoesNotExist()
        // Delivers the notification's saved intent to the running activity as a new intent, as a
        // tap on it would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, shadowOf(notification.contentIntent).savedIntent)
        compose.onNodeWithText("End").performClick()
        // The history tab reloads the stored sessions once the ended one is saved.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); app.history.sessions.value.isNotEmpty() }
        compose.waitForIdle()
        val stored = app.history.sessions.value.single()
        assertEquals("Two by one", stored.templateTitle)
        // Two runs are stored, the first piece and its rest, each at its full 60 and 10 seconds.
        assertEquals(listOf(60.0, 10.0), stored.performedRuns.map { it.seconds })
        assertEquals(LiveSessionState.Phase.Idle, app.session.state.value.phase)
        // Ending stops the foreground service that starting began.
        assertEquals(SessionForegroundService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
    }

    @Test
    fun aRunSpeaksItsCuesInOrder() {
        val voice = started("Two pieces", Block(work = Duration.Distance(250), rest = Duration.Time(20), repeats = 2))
        // 150 seconds is enough time for both 250-metre pieces and the rest between them to
        // finish.
        row(150)
        val countdown = listOf("3", "2", "1")
        // The expected cues are a warning ten seconds before the rest, a three-two-one countdown,
        // Done with the next step, the last-piece warning, another countdown, and then completion
        // with the total distance.
        assertEquals(listOf("In 10 seconds: 20 seconds rest") + countdown + "Done. Next: 20 seconds rest" +
            "In 10 seconds, last one: 250 metres" + countdown + "Workout complete. 588 metres.", voice.said())
        // Complete, the screen counts nothing down and offers nothing that acts on a step; End still stores it.
        compose.onNodeWithText("Workout complete").assertExists()
        // Substring matching catches any countdown label that contains " left".
        listOf(" left", "Pause", "Skip").forEach { compose.onNodeWithText(it, substring = true).assertDoesNotExist() }
        compose.onNodeWithText("End").performClick()
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); app.history.sessions.value.isNotEmpty() }
    }

    @Test
    fun pauseResumeAndSkipAreSpokenAndVoiceOffSilencesThem() {
        val voice = started("Pauses", Block(work = Duration.Time(60), rest = Duration.Time(30), repeats = 2))
        row(5)
        // Each tap gets a second of rowing so the voice thread can speak. After Off, the second
        // Skip and the minute that follows add nothing to what was said.
        listOf("Pause", "Resume", "Skip", "Options", "Off", "Skip").forEach { tap(it); row(1) }
        row(60)
        assertEquals(listOf("Paused.", "Resuming.", "Next: 30 seconds rest"), voice.said())
    }

    @Test
    fun eachSessionOptionDoesWhatItSays() {
        started("Loose", Block(work = Duration.Time(60)))
        row(2)
        tap("Options")
        tap("Pick workout")
        compose.onNodeWithText("Start Loose").assertExists()
        tap("Drop workout")
        tap("Keep")
        tap("Connect erg")
        compose.onNodeWithText("Connected: Rower").assertExists()
        // Index 1 selects the second Done on screen rather than the first.
        tap("Done", 1)
        tap("Connect heart rate")
        tap("Done", 1)
        tap("Kilometres")
        // The first Dark chip sets the app appearance and the second sets the rowing appearance,
        // matching the order the assertion reads them.
        tap("Dark", 0)
        tap("Dark", 1)
        val settings = app.settings.current.value
        assertEquals(listOf(MetricDisplay.Kilometres, UserProfile.Appearance.Dark, UserProfile.RowingAppearance.Dark),
            listOf(settings.metricDisplay, settings.appearance, settings.rowingAppearance))
        tap("Done")
        // Done closes the options, so their entries are gone.
        compose.onNodeWithText("Pick workout").assertDoesNotExist()
    }

    @Test
    fun droppingTheWorkoutStoresItsTemplateAndEffort() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val template = saved("Effort", Block(work = Duration.Time(60)))
        // Starting from code skips the Workouts tab; the Back to Effort entry then opens the
        // running session.
        compose.runOnUiThread { app.session.start(template, EffortAdjustment(1.1)) }
        compose.onNodeWithText("Back to Effort").performClick()
        tap("Options")
        tap("Drop workout")
        tap("Drop")
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); app.history.sessions.value.isNotEmpty() }
        val stored = app.history.sessions.value.single()
        // Even when dropped, the stored session keeps the template id and the 1.1 effort ratio it
        // started with.
        assertEquals(template.id to 1.1, stored.templateId to stored.effortRatio)
        assertEquals(SessionForegroundService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
    }
}
