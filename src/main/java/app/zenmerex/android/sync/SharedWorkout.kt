/*
 * Describes a shared workout for kotlinx serialization, mapping snake_case JSON keys onto
 * camelCase Kotlin properties.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RestMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only code and title must be present when decoding; other missing keys take defaults: timed rest,
 * rower, no blocks, null owner, not already mine.
 */
@Serializable
data class SharedWorkout(
    val code: String,
    val title: String,
    @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") val ergType: ErgType = ErgType.Rower,
    val blocks: List<Block> = emptyList(),
    @SerialName("owner_name") val ownerName: String? = null,
    @SerialName("already_mine") val alreadyMine: Boolean = false
)
