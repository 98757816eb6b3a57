/*
 * Sets the hosting activity's requested orientation from any context: sensor landscape or portrait
 * when forced, unspecified on reset.
 */
package app.zenmerex.android.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo

/** Forces or releases the activity's orientation for the session screen. */
object AppOrientation {
    fun force(context: Context, landscape: Boolean) {
        context.activity()?.requestedOrientation =
            if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun reset(context: Context) {
        context.activity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity; a context with none yields null,
     * so force and reset then do nothing.
     */
    private tailrec fun Context.activity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.activity()
        else -> null
    }
}
