/*
 * Serializable payload built from a workout template, carrying its title, blocks, rest mode and
 * erg type, with the last two written under snake_case keys.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.WorkoutTemplate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateClubWorkoutBody(
    val title: String,
    val blocks: List<Block>,
    @SerialName("rest_mode") val restMode: RestMode,
    @SerialName("erg_type") val ergType: ErgType
) {
    companion object {
        /**
         * Copies all four fields from the draft as they are, with no checks or changes.
         */
        fun of(draft: WorkoutTemplate) = CreateClubWorkoutBody(
            title = draft.title,
            blocks = draft.blocks,
            restMode = draft.restMode,
            ergType = draft.ergType
        )
    }
}
