package app.zenmerex.android.app

/** The session notification's body: the running workout's title, or none for a free row. */
object SessionForeground {
    fun text(title: String?): String? = title?.trim()?.takeIf { it.isNotEmpty() }?.let { "Rowing $it" }
}
