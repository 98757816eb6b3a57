/*
 * Each sync coordinator status makes the settings model republish; the status value itself is
 * never read.
 */
package app.zenmerex.android.app

import app.zenmerex.android.sync.SyncCoordinator
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsTabModelStatusCollector(
  private val model: SettingsTabModel,
) : FlowCollector<SyncCoordinator.Status> {
  override suspend fun emit(value: SyncCoordinator.Status) {
    model.publish()
  }
}
