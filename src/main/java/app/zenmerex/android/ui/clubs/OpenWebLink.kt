package app.zenmerex.android.ui.clubs

/** Fetch the web link for a path and open it; failures are ignored. */
private suspend fun openWebLink(env: ClubsEnvironment, path: String) {
    // Only webLink failures are caught. An exception from onOpenUrl still propagates.
    runCatching { env.client.webLink(path) }.onSuccess { env.onOpenUrl(it) }
}
