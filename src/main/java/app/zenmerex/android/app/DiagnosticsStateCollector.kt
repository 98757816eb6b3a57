/*
 * Each diagnostics uploader state makes the settings model republish; the emitted state itself is
 * ignored.
 */
package app.zenmerex.android.app

import kotlinx.coroutines.flow.FlowCollector

internal class DiagnosticsStateCollector(
  private val model: SettingsTabModel,
) : FlowCollector<DiagnosticsUploader.State> {
  override suspend fun emit(value: DiagnosticsUploader.State) {
    model.publish()
  }
}
