package app.zenmerex.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.Cue
import app.zenmerex.android.domain.CueVoice
import java.util.Locale
import kotlin.math.max

/**
 * Speaks interval cues through the platform engine, with no app assets. AudioManager owns
 * focus and ducking; the TTS engine owns the voice.
 */
class IntervalAudio(
  context: Context,
  private val voiceEnabled: () -> Boolean,
) : CueVoice {
  private val appContext = context.applicationContext
  /**
   * Engine, focus, holds, asked and waiting are touched only on this thread; the "Locked" methods
   * assume it.
   */
  private val thread = HandlerThread("cue-audio").also { it.start() }
  private val handler = Handler(thread.looper)
  private val audioManager = appContext.getSystemService(AudioManager::class.java)
  private val vibrator = appContext.getSystemService(Vibrator::class.java)

  private val attributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()

  private val focusRequest = AudioFocusRequest.Builder(
    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
  )
    .setAudioAttributes(attributes)
    .setOnAudioFocusChangeListener({}, handler)
    .build()

  private var tts: TextToSpeech? = null
  private var ready = false
  private var nextId = 0L
  private var waiting: Cue? = null
  private var pendingRelease: Runnable? = null
  private var focusHeld = false
  // Uptime at which the latest cold start's utterance is spoken.
  private var coldStartAt = 0L
  private val keepAlive = SilenceKeepAlive(attributes)
  // utteranceId to seconds focus is held after it ends; touched only on the handler thread.
  private val holds = HashMap<String, Double>()
  // utteranceId to (asked-at, text); touched only on the handler thread.
  private val asked = HashMap<String, Pair<Long, String>>()

  private val progress = object : UtteranceProgressListener() {
    // Logs how long after the request the engine began speaking.
    override fun onStart(utteranceId: String?) {
      // Read before the post, so the logged delay does not include the hop to the handler.
      val now = SystemClock.elapsedRealtime()
      handler.post {
        // Silent utterances are never put in [asked], so they log nothing.
        val (at, text) = asked.remove(utteranceId ?: return@post) ?: return@post
        PM5Log.add("[voice] started \"${text.take(40)}\" ${now - at} ms after asked")
      }
    }
    // Every way an utterance ends schedules the release of audio focus.
    override fun onDone(utteranceId: String?) = finished(utteranceId)
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) = finished(utteranceId)
    override fun onStop(utteranceId: String?, interrupted: Boolean) = finished(utteranceId)

    private fun finished(id: String?) {
      handler.post {
        // Ids with no recorded hold, such as "warm-" ones, release after RELEASE_DELAY_SECONDS.
        val hold = id?.let { holds.remove(it) } ?: RELEASE_DELAY_SECONDS
        scheduleReleaseLocked(hold)
      }
    }
  }

  override fun say(cue: Cue) {
    buzz(cue.haptic)
    // Haptics still fire when voice is off, and anything queued or speaking is cancelled.
    if (!voiceEnabled()) {
      handler.post { stopAllLocked() }
      return
    }
    handler.post {
      speakLocked(cue.text, cue.rate, cue.preempt, cue.holdDimSeconds, 1f)
    }
  }

  override fun prewarm(bridgeToSeconds: Double?) {
    if (!voiceEnabled()) return
    handler.post {
      ensureEngine()
      if (!ready) return@post
      if (bridgeToSeconds == null) {
        // Silent warm-up with no focus, hold or watchdog.
        tts?.speak("ok", TextToSpeech.QUEUE_ADD, params(0f), "warm-${nextId++}")
      } else {
        // Silent utterance that keeps focus for the bridge plus 0.5 s after it ends. For example,
        // 3.0 gives 3.5 s, and a negative value gives 0.5 s.
        speakLocked("ok", 1.0, false, max(0.0, bridgeToSeconds) + 0.5, 0f)
      }
    }
  }

  private fun ensureEngine() {
    if (tts != null) return
    // A cue asked for before initialization completes waits in [waiting] and is spoken afterwards.
    tts = TextToSpeech(appContext) { status ->
      handler.post {
        // Posted, so this runs after the constructor's result has been assigned to tts.
        val engine = tts ?: return@post
        if (status != TextToSpeech.SUCCESS) {
          PM5Log.add("[IntervalAudio] TextToSpeech init failed ($status) — cues stay silent")
          // ready stays false and tts stays set, so ensureEngine never retries. Later cues only
          // overwrite [waiting].
          return@post
        }
        val language = engine.setLanguage(Locale.US)
        // Prefers US English, then the highest quality, skipping network voices. Any failure keeps
        // the engine's current voice.
        runCatching {
          engine.voices
            ?.filter { it.locale.language == "en" && !it.isNetworkConnectionRequired }
            ?.sortedWith(compareBy({ it.locale.country != "US" }, { -it.quality }))
            ?.firstOrNull()
            ?.let { engine.voice = it }
        }
        PM5Log.add("[IntervalAudio] voice ${engine.voice?.name ?: "?"} · network ${engine.voice?.isNetworkConnectionRequired ?: "?"} · engine ${engine.defaultEngine}")
        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
          PM5Log.add("[IntervalAudio] en-US voice unavailable ($language) — the default voice speaks")
        }
        engine.setAudioAttributes(attributes)
        engine.setOnUtteranceProgressListener(progress)
        ready = true
        waiting?.let {
          waiting = null
          speakLocked(it.text, it.rate, it.preempt, it.holdDimSeconds, 1f)
        }
      }
    }
  }

  private fun speakLocked(text: String, rate: Double, preempt: Boolean, holdDim: Double?, volume: Float) {
    ensureEngine()
    val engine = tts ?: return
    if (!ready) {
      // Only the latest audible cue is kept; silent ones are dropped.
      if (volume > 0f) waiting = Cue(text, rate, preempt, holdDim)
      return
    }
    // Cancels a pending release so focus is not dropped under the new cue.
    pendingRelease?.let(handler::removeCallbacks)
    pendingRelease = null

    val id = "cue-${nextId++}"
    holds[id] = holdDim ?: RELEASE_DELAY_SECONDS
    if (volume > 0f) asked[id] = SystemClock.elapsedRealtime() to text
    val cold = !focusHeld
    if (cold) {
      // If focus is not granted, focusHeld stays false, so the next cue is cold again and asks
      // once more.
      focusHeld = audioManager?.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      keepAlive.start()
    }
    // The 15 s watchdog is replaced when a completion event schedules the real release.
    scheduleReleaseLocked(STRANDED_WATCHDOG_SECONDS)
    val queueMode = if (preempt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
    val speak = Runnable {
      // The rate is set before every utterance.
      engine.setSpeechRate(rate.toFloat())
      engine.speak(text, queueMode, params(volume), id)
    }
    // After a fresh focus request the utterance waits briefly; otherwise it is spoken at once. A cue
    // that comes during that wait is queued behind the waiting one, so cues keep their order.
    val now = SystemClock.uptimeMillis()
    if (cold) coldStartAt = now + COLD_START_DELAY_MILLIS
    if (coldStartAt > now) handler.postAtTime(speak, DELAYED_SPEAK, coldStartAt) else speak.run()
  }

  private fun params(volume: Float): Bundle = Bundle().apply {
    putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
  }

  private fun scheduleReleaseLocked(afterSeconds: Double) {
    pendingRelease?.let(handler::removeCallbacks)
    pendingRelease = Runnable {
      if (tts?.isSpeaking == true) {
        // While the engine still speaks, focus is rechecked every 1.2 s instead of being released.
        scheduleReleaseLocked(RELEASE_DELAY_SECONDS)
      } else {
        abandonFocusLocked()
      }
    }
    // For example, 1.2 s gives 1200 ms.
    handler.postDelayed(pendingRelease!!, (afterSeconds * 1000).toLong())
  }

  private fun stopAllLocked() {
    pendingRelease?.let(handler::removeCallbacks)
    pendingRelease = null
    handler.removeCallbacksAndMessages(DELAYED_SPEAK)
    holds.clear()
    waiting = null
    tts?.stop()
    abandonFocusLocked()
  }

  private fun abandonFocusLocked() {
    pendingRelease = null
    // Stopped even when focus was never granted, because a cold start starts it either way.
    keepAlive.stop()
    if (!focusHeld) return
    audioManager?.abandonAudioFocusRequest(focusRequest)
    focusHeld = false
  }

  private fun buzz(haptic: Cue.Haptic) {
    val vibrator = vibrator ?: return
    if (haptic == Cue.Haptic.None || !vibrator.hasVibrator()) return
    handler.post {
      val effect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          VibrationEffect.createPredefined(
            if (haptic == Cue.Haptic.Finish) VibrationEffect.EFFECT_HEAVY_CLICK else VibrationEffect.EFFECT_CLICK,
          )
        } else {
          VibrationEffect.createOneShot(
            if (haptic == Cue.Haptic.Finish) 40L else 20L,
            VibrationEffect.DEFAULT_AMPLITUDE,
          )
        }
      // A failed vibration is ignored and does not affect speech.
      runCatching { vibrator.vibrate(effect) }
    }
  }

  private companion object {
    /** Delay before the first utterance after audio focus is freshly requested. */
    const val COLD_START_DELAY_MILLIS = 250L
    /** Token of utterances still waiting out a cold start, so a stop can drop them. */
    val DELAYED_SPEAK = Any()
    /**
     * Seconds audio focus is held after an utterance ends when no hold of its own was given,
     * and the recheck interval while the engine is still speaking.
     */
    const val RELEASE_DELAY_SECONDS = 1.2

    /**
     * Fallback release timer armed with every utterance, in case no completion event arrives.
     */
    const val STRANDED_WATCHDOG_SECONDS = 15.0
  }
}
