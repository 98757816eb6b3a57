/*
 * Stores each emitted log-lines list both in the settings model's field and in its current state
 * value.
 */
package app.zenmerex.android.app

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsTabModelLinesCollector(
  private val model: SettingsTabModel,
) : FlowCollector<List<String>> {
  override suspend fun emit(value: List<String>) {
    model.logLines = value
    model.current.value = model.current.value.copy(logLines = value)
  }
}
