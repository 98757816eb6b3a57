package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.ui.connect.DeviceRadios

/** Push a sample rate to the connected PM5. */
internal suspend fun applySampleRate(radios: DeviceRadios, rate: PM5SampleRate) {
    // Uses whatever connection radios holds now and suspends until setSampleRate returns.
    radios.connection.setSampleRate(rate)
}
