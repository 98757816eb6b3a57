/*
 * Serializable holder of one url string, mapped to the serialized field name url.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable data class WebLinkOut(val url: String)
