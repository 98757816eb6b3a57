package app.zenmerex.android.app

/** Refreshes the settings tab. */
internal suspend fun refreshSettings(settings: SettingsTabModel) {
    // Delegates to the model; any exception from refresh reaches the caller.
    settings.refresh()
}
