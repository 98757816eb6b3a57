// Stand-in for a Concept2 PM5 erg on Bluetooth: once started it rows at a steady pace, sending a
// sample (elapsed time, metres, erg machine type) every sample-rate interval, and takes new rates.
package app.zenmerex.android.stubs.pm5

import app.zenmerex.android.ble.PM5Connection
import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.ble.PM5SampleRate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PM5StandIn(
  private val pacePer500Seconds: Double = 120.0,
  private val ergMachineType: Int = 0,
) : PM5Connection {
  override val dataStream = PM5DataStream()

  /** The rate last written; the PM5 starts at 500 ms. */
  @Volatile
  var sampleRate: PM5SampleRate = PM5SampleRate.HalfSecond
    private set

  private var rowing: Job? = null

  /** Starts a piece: elapsed time counts from zero, one sample per tick of the current rate. */
  fun start(scope: CoroutineScope) {
    if (rowing?.isActive == true) return
    PM5Log.add("[PM5] rowing at ${pacePer500Seconds} s / 500 m")
    rowing = scope.launch {
      var elapsedMillis = 0L
      while (isActive) {
        val interval = sampleRate.intervalMillis
        delay(interval)
        elapsedMillis += interval
        val elapsedSeconds = elapsedMillis / 1000.0
        dataStream.publish(
          PM5DataStream.Latest(elapsedSeconds, elapsedSeconds / pacePer500Seconds * 500, ergMachineType),
        )
      }
    }
  }

  fun stop() {
    rowing?.cancel()
    rowing = null
  }

  /** The next tick already waits the new interval. */
  override suspend fun setSampleRate(rate: PM5SampleRate) {
    sampleRate = rate
    PM5Log.add("[PM5] sample rate → ${rate.intervalMillis} ms")
  }
}
