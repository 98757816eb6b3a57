package app.zenmerex.android.app

import android.content.Context

/** Resolves the web link for a path and opens it in the browser; failures are ignored. */
internal suspend fun openWebLink(realm: RealmScope, path: String, context: Context) {
    // Only resolving the link is caught; openInBrowser runs outside runCatching.
    runCatching {
        realm.client.webLink(path)
    }.onSuccess { url ->
        openInBrowser(context, url)
    }
}
