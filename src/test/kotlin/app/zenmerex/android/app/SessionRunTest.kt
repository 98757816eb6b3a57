package app.zenmerex.android.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ActivityInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.WorkoutTemplate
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
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SessionRunTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    @Test
    fun aTimedSessionRunsInTheForegroundAndIsStoredWhenItEnds() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val app = ViewModelProvider(compose.activity)[AppObjects::class.java]
        compose.onNodeWithText("Skip").performClick()
        val now = Instant.now()
        val template = WorkoutTemplate(UUID.randomUUID(), "Two by one", listOf(Block(work = Duration.Time(60), rest = Duration.Time(10), repeats = 2)), createdAt = now, updatedAt = now)
        runBlocking { app.realm.value.templates.save(template); app.workouts.reload() }

        compose.onNodeWithText("Start").performClick()
        assertEquals(LiveSessionState(LiveSessionState.Phase.Active, "Two by one"), app.session.state.value)
        compose.waitUntil(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voice.onInitListener.onInit(TextToSpeech.SUCCESS)
        val started = shadowOf(context).nextStartedService
        assertEquals(SessionForegroundService::class.java.name, started.component?.className)
        Robolectric.buildService(SessionForegroundService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(SessionForegroundService.NOTIFICATION_ID)
        assertEquals("Rowing Two by one", notification.extras.getString(Notification.EXTRA_TEXT))

        // The stand-in erg rows: the first minute and the rest go by ("Done." between), the second piece runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(75))
        compose.onNodeWithText("Step 3 · 1:00").assertExists()
        compose.waitUntil(5_000) { "Done." in voice.spokenTextList }

        // Options: landscape, then leaving for the tabs resets it; the notification's tap raises the session.
        compose.onNodeWithText("Options").performClick()
        compose.onNodeWithText("Landscape").performScrollTo().performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, compose.activity.requestedOrientation)
        compose.onNodeWithText("Leave session").performScrollTo().performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, compose.activity.requestedOrientation)
        compose.onNodeWithText("End").assertDoesNotExist()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, shadowOf(notification.contentIntent).savedIntent)
        compose.onNodeWithText("End").performClick()
        // The history tab reloads the stored sessions once the ended one is saved.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); app.history.sessions.value.isNotEmpty() }
        compose.waitForIdle()
        val stored = app.history.sessions.value.single()
        assertEquals("Two by one", stored.templateTitle)
        assertEquals(listOf(60.0, 10.0), stored.performedRuns.map { it.seconds })
        assertEquals(LiveSessionState.Phase.Idle, app.session.state.value.phase)
        assertEquals(SessionForegroundService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
    }
}
