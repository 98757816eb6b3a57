/*
 * Serializable wrapper that carries one VersionCost under the serialized field name detail.
 */
package app.zenmerex.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class VersionCostEnvelope(val detail: VersionCost)
