package app.zenmerex.android.audio

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.zenmerex.android.domain.CueScheduler

/** Cue timing on the main thread, on the clock that keeps counting while the device sleeps. */
class MainLooperCueScheduler : CueScheduler {
  private val handler = Handler(Looper.getMainLooper())

  override fun now(): Double = SystemClock.elapsedRealtime() / 1000.0

  override fun after(delaySeconds: Double, block: () -> Unit): CueScheduler.Cancellable {
    val run = Runnable(block)
    handler.postDelayed(run, (delaySeconds * 1000).toLong())
    return object : CueScheduler.Cancellable {
      override fun cancel() = handler.removeCallbacks(run)
    }
  }
}
