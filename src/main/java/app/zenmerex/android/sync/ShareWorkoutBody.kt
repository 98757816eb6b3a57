/*
 * Wraps one template UUID for kotlinx serialization, written under the key template_id through
 * UUIDSerializer.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareWorkoutBody(
    @SerialName("template_id") @Serializable(with = UUIDSerializer::class) val templateId: UUID
)
