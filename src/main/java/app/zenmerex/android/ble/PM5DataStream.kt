package app.zenmerex.android.ble

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The samples a connected PM5 reports; [latest] is null until the first one arrives. */
class PM5DataStream {
  /**
   * One raw sample. [ergMachineType] is the PM5's erg machine type code as reported
   * (0 static rower, 8 dynamic rower, 128 SkiErg, …).
   */
  data class Latest(
    val elapsedSeconds: Double,
    val meters: Double,
    val ergMachineType: Int,
  )

  private val samples = MutableStateFlow<Latest?>(null)

  val latest: StateFlow<Latest?> = samples.asStateFlow()

  fun publish(sample: Latest) {
    samples.value = sample
  }
}
