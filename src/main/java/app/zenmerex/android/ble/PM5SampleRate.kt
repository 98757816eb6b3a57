package app.zenmerex.android.ble

/** How often the PM5 sends its status samples. */
enum class PM5SampleRate(val intervalMillis: Long) {
  OneSecond(1000),
  HalfSecond(500),
  QuarterSecond(250),
  TenthSecond(100),
}
