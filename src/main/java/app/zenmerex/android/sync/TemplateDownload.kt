/*
 * Decodes a downloaded workout template from JSON with snake_case keys and turns it into the
 * domain WorkoutTemplate. The id and both timestamps are decoded by custom serializers. If
 * rest_mode is absent it becomes Timed, and if blocks is absent it becomes an empty list.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.UUIDSerializer
import app.zenmerex.android.domain.WorkoutTemplate
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Downloaded workout template with snake_case field names. */
@Serializable
data class TemplateDownload(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val title: String,
    @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") val ergType: ErgType? = null,
    val blocks: List<Block> = emptyList(),
    @SerialName("created_at") @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    @SerialName("updated_at") @Serializable(with = InstantSerializer::class) val updatedAt: Instant,
) {
    /**
     * Copies each field across unchanged except ergType, where a null or absent erg_type becomes
     * ErgType.Rower, so the value passed on is never null.
     */
    fun asTemplate(): WorkoutTemplate = WorkoutTemplate(
        id = id, title = title, blocks = blocks,
        createdAt = createdAt, updatedAt = updatedAt,
        restMode = restMode, ergType = ergType ?: ErgType.Rower,
    )
}
