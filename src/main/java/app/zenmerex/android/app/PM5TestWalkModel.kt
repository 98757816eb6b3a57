package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5DataStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** Shows the PM5's samples as they arrive while its settings row is on screen. */
class PM5TestWalkModel(stream: PM5DataStream, scope: CoroutineScope) {
    val sample = MutableStateFlow<PM5DataStream.Latest?>(null)
    private val walk: Job = scope.launch { stream.latest.filterNotNull().collect { sample.value = it } }

    fun onGone() = walk.cancel()
}
