package app.zenmerex.android.sync

/** A request the backend refused: its HTTP [status], the server's message and the raw [body]. */
class SyncError(val status: Int, message: String?, val body: String? = null) : Exception(message)

/** True when the backend answered 404. */
val SyncError.isNotFound: Boolean get() = status == 404
