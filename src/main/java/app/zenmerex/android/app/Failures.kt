package app.zenmerex.android.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.sync.SyncError

/** The server's message for a refused request; [fallback] for anything else. */
fun Throwable.failureText(fallback: String): String =
    (this as? SyncError)?.message?.takeIf { it.isNotBlank() } ?: fallback

/** Opens [url] in the browser; a device without one logs it. */
fun openInBrowser(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        PM5Log.add("[App] no browser for $url")
    }
}
