package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.ui.connect.DeviceRadios
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The settings tab's PM5 sample-rate control: one push at a time, dropped when the screen goes. */
class PM5ExperimentsModel(private val radios: DeviceRadios, private val scope: CoroutineScope) {
    private var push: Job? = null

    fun apply(rate: PM5SampleRate) {
        push?.cancel()
        push = scope.launch { applySampleRate(radios, rate) }
    }

    fun onGone() {
        push?.cancel()
        push = null
    }
}
