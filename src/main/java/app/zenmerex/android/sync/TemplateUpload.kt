/*
 * Builds the serializable upload body for a workout template, with snake_case wire names for the
 * rest mode, erg type and two sync fields. The companion factory copies a WorkoutTemplate's fields
 * into it, running the blocks through WorkoutIdentity.canonical first. Rest mode and erg type
 * default to Timed and Rower, and both sync fields default to null.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.UUIDSerializer
import app.zenmerex.android.domain.WorkoutIdentity
import app.zenmerex.android.domain.WorkoutTemplate
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A template upload payload: the local template's fields plus the sync fields
 * `on_version` and `base_updated_at`.
 */
@Serializable
data class TemplateUpload(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID,
    val title: String,
    val blocks: List<Block>,
    @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") val ergType: ErgType = ErgType.Rower,
    @SerialName("on_version") val onVersion: String? = null,
    @SerialName("base_updated_at")
    @Serializable(with = InstantSerializer::class)
    val baseUpdatedAt: Instant? = null,
) {
    companion object {
        /**
         * The factory leaves onVersion and baseUpdatedAt at their null defaults, so a caller that
         * needs them must set them afterwards, for example through the data class copy.
         */
        fun of(template: WorkoutTemplate): TemplateUpload = TemplateUpload(
            id = template.id,
            title = template.title,
            blocks = WorkoutIdentity.canonical(template.blocks),
            restMode = template.restMode,
            ergType = template.ergType,
        )
    }
}
