package app.zenmerex.android.ble

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The app's diagnostic log of what it said to and heard from the PM5, newest line last. */
object PM5Log {
  /** Lines kept; older ones drop off the front. */
  private const val MAX_LINES = 500

  private val lines = MutableStateFlow<List<String>>(emptyList())

  val linesFlow: StateFlow<List<String>> = lines.asStateFlow()

  fun add(line: String) {
    lines.update { (it + line).takeLast(MAX_LINES) }
  }
}
