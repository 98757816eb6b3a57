/*
 * Exercises IntervalAudio against Robolectric's shadows for text-to-speech, audio focus and the
 * vibrator, and MainLooperCueScheduler on the main looper. IntervalAudio creates its own looper,
 * which is found by comparing the set of loopers before and after construction. `settle` drains
 * that looper and the main looper in turn, and `advance` moves main-looper time between two
 * settles. `engineReady` fires the shadow engine's init listener with success by hand, because the
 * shadow engine does not report readiness on its own.
 */
package app.zenmerex.android.audio

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.os.VibrationEffect
import android.os.vibrator.PrebakedSegment
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import app.zenmerex.android.domain.Cue
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class IntervalAudioTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  /**
   * The shadow AudioManager records the last focus request and the last abandoned request, which
   * the assertions compare by identity.
   */
  private val focus = shadowOf(context.getSystemService(AudioManager::class.java))
  private lateinit var cueLooper: Looper

  private fun intervalAudio(voiceEnabled: () -> Boolean): IntervalAudio {
    val before = ShadowLooper.getAllLoopers().toSet()
    // The looper that appeared during construction is taken as the cue looper; `single()` fails if
    // construction created none or more than one.
    return IntervalAudio(context, voiceEnabled).also { cueLooper = (ShadowLooper.getAllLoopers() - before).single() }
  }

  /** The predefined effect of the last vibration (SDK 35 records it only as a segment). */
  private fun lastVibration(): Int {
    // Reads a private static field by reflection; `get(null)` works because the field is static.
    val segments = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
      .apply { isAccessible = true }.get(null) as List<*>
    // Requires exactly one recorded segment, and that segment must be a prebaked effect.
    return (segments.single() as PrebakedSegment).effectId
  }

  /** Runs what is due on the cue thread and the main thread (where the engine reports progress). */
  private fun settle() {
    // Three alternating rounds let work hand off between the cue thread and the main thread; a
    // longer chain of hand-offs would stay pending.
    repeat(3) {
      shadowOf(cueLooper).idle()
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  private fun advance(millis: Long) {
    settle()
    // Moves the main looper's clock forward and runs every task that falls due in that window.
    shadowOf(Looper.getMainLooper()).idleFor(millis, MILLISECONDS)
    settle()
  }

  private fun engineReady(): ShadowTextToSpeech {
    settle()
    val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // Reports SUCCESS to the listener, which lets the audio engine treat the engine as ready.
    engine.onInitListener.onInit(TextToSpeech.SUCCESS)
    settle()
    return engine
  }

  @Test
  fun speaksLatestCueOnceReadyAndHoldsFocusOncePerColdStart() {
    val audio = intervalAudio { true }
    audio.say(Cue("In 10 seconds: 500 metres", haptic = Cue.Haptic.Boundary))
    // Two cues arrive before the engine is ready. The first cue's Boundary haptic gives the click,
    // and only the later text is spoken.
    audio.say(Cue("Next: 500 metres"))
    val engine = engineReady()
    assertEquals(VibrationEffect.EFFECT_CLICK, lastVibration())
    val request = focus.lastAudioFocusRequest
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.audioFocusRequest.focusGain)
    // Right after readiness nothing has been spoken yet; the text follows once 250 ms pass on the
    // main looper.
    assertTrue(engine.spokenTextList.isEmpty())
    advance(250)
    assertEquals(listOf("Next: 500 metres"), engine.spokenTextList)

    // Focus is still held: no new request, no cold-start wait, and the cue's own hold applies.
    audio.say(Cue("3", preempt = true, holdDim = 2.0))
    settle()
    assertSame(request, focus.lastAudioFocusRequest)
    assertEquals("3", engine.lastSpokenText)
    // A preempting cue flushes whatever was queued.
    assertEquals(TextToSpeech.QUEUE_FLUSH, engine.queueMode)
    advance(1900)
    assertNull(focus.lastAbandonedAudioFocusRequest)
    advance(200)
    // Focus is still held 1900 ms after the cue and released by 2100 ms, which matches the cue's
    // 2.0 s hold.
    assertSame(request.audioFocusRequest, focus.lastAbandonedAudioFocusRequest)

    audio.say(Cue("Workout complete.", haptic = Cue.Haptic.Finish))
    settle()
    // With focus released, the next cue makes a fresh request.
    assertNotSame(request, focus.lastAudioFocusRequest)
    assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, lastVibration())
    // A cue that comes while the cold start's first one still waits is spoken after it.
    audio.say(Cue("Well rowed."))
    settle()
    advance(250)
    // Only the last two entries are checked, and the later cue comes after the waiting one.
    assertEquals(listOf("Workout complete.", "Well rowed."), engine.spokenTextList.takeLast(2))
  }

  @Test
  fun voiceOffOnlyVibratesAndPrewarmSpeaksSilently() {
    var voiceOn = false
    val audio = intervalAudio { voiceOn }
    audio.say(Cue("Workout complete.", haptic = Cue.Haptic.Finish))
    settle()
    // With the voice off no engine is ever created, and only the Finish haptic fires.
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, lastVibration())

    voiceOn = true
    audio.prewarm()
    val engine = engineReady()
    audio.prewarm()
    settle()
    // The two prewarms around readiness leave exactly one "ok".
    assertEquals(listOf("ok"), engine.spokenTextList)
    // That "ok" is spoken at volume 0, and no focus request is made for it.
    assertEquals(0f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
    assertNull(focus.lastAudioFocusRequest)

    // A bridging prewarm holds focus silently; turning the voice off stops it and lets focus go.
    audio.prewarm(3.0)
    advance(250)
    assertEquals(listOf("ok", "ok"), engine.spokenTextList)
    assertEquals(0f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
    val request = focus.lastAudioFocusRequest.audioFocusRequest
    voiceOn = false
    audio.say(Cue("Paused.", haptic = Cue.Haptic.Boundary))
    settle()
    assertTrue(engine.isStopped)
    assertSame(request, focus.lastAbandonedAudioFocusRequest)
    // Stopping the engine adds no spoken text; only the earlier two silent lines remain.
    assertEquals(listOf("ok", "ok"), engine.spokenTextList)
  }

  @Test
  fun schedulerRunsOnTheMainLooperAfterTheDelayUnlessCancelled() {
    val scheduler = MainLooperCueScheduler()
    val start = scheduler.now()
    val fired = ArrayList<String>()
    scheduler.after(1.5) { fired += "kept" }
    scheduler.after(1.0) { fired += "cancelled" }.cancel()
    shadowOf(Looper.getMainLooper()).idleFor(1499, MILLISECONDS)
    assertTrue(fired.isEmpty())
    // The 1.5 s task fires exactly at 1500 ms, and the cancelled 1.0 s task never runs.
    shadowOf(Looper.getMainLooper()).idleFor(1, MILLISECONDS)
    assertEquals(listOf("kept"), fired)
    // `now()` counts in seconds, so 1500 ms reads as 1.5.
    assertEquals(1.5, scheduler.now() - start, 1e-9)
  }
}
