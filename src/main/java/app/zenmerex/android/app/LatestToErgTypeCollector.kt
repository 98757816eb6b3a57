package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.domain.ErgType

import kotlinx.coroutines.flow.FlowCollector

/** Maps raw BLE samples to the connected erg's `ErgType`. */
internal class LatestToErgTypeCollector(
    private val collector: FlowCollector<ErgType?>,
) : FlowCollector<PM5DataStream.Latest?> {
    /**
     * Emits once per upstream sample, null included, leaving the mapping to
     * SessionModel.connectedErgType.
     */
    override suspend fun emit(value: PM5DataStream.Latest?) {
        collector.emit(SessionModel.connectedErgType(value))
    }
}
