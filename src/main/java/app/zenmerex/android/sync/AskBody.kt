package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

/** Request body carrying an optional message. */
@Serializable
data class AskBody(val message: String? = null)
