package app.zenmerex.android.app

/** Refresh every tab model's persisted snapshot, one after another: [HistoryTabModel.refresh]
 *  / [WorkoutsTabModel.refresh] / [BenchmarksTabModel.refresh] / [ClubsTabModel.refresh] /
 *  [SettingsTabModel.refresh]. */
internal suspend fun refreshAllTabs(
    history: HistoryTabModel, workouts: WorkoutsTabModel,
    benchmarks: BenchmarksTabModel, clubs: ClubsTabModel, settings: SettingsTabModel
) {
    // Runs in order; each refresh finishes before the next starts, and an exception skips the
    // rest.
    history.refresh()
    workouts.refresh()
    benchmarks.refresh()
    clubs.refresh()
    settings.refresh()
}
