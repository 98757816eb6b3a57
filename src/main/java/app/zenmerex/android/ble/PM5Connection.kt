package app.zenmerex.android.ble

/** A link to one PM5: its sample stream and the settings written to it. */
interface PM5Connection {
  val dataStream: PM5DataStream

  /** Returns once the PM5 has taken the new rate. */
  suspend fun setSampleRate(rate: PM5SampleRate)
}
