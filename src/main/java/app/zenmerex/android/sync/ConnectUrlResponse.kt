/*
 * Serializable holder for a single url string field.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class ConnectUrlResponse(val url: String)
