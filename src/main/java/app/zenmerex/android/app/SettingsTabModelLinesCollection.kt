/*
 * Feeds each log-lines list into the settings model, suspending while it collects.
 */
package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5Log

internal suspend fun collectSettingsTabLines(
  log: PM5Log,
  model: SettingsTabModel,
) {
  log.linesFlow.collect(SettingsTabModelLinesCollector(model))
}
