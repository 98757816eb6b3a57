/*
 * Serializable body holding a single path string under the serialized field name path.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable data class WebLinkBody(val path: String)
