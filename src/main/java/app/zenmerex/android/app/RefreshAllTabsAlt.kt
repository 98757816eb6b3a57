package app.zenmerex.android.app

/** Refresh every tab model's persisted snapshot, one after another: [HistoryTabModel.refresh]
 *  / [WorkoutsTabModel.refresh] / [BenchmarksTabModel.refresh] / [ClubsTabModel.refresh] /
 *  [SettingsTabModel.refresh]. */
internal suspend fun refreshAllTabsAlt(
    history: HistoryTabModel, workouts: WorkoutsTabModel,
    benchmarks: BenchmarksTabModel, clubs: ClubsTabModel, settings: SettingsTabModel
) {
    // Same order as refreshAllTabs: sequential, and a thrown exception stops the remaining
    // refreshes.
    history.refresh()
    workouts.refresh()
    benchmarks.refresh()
    clubs.refresh()
    settings.refresh()
}
