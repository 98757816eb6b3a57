/*
 * Holds one series summary as decoded with kotlinx.serialization from JSON whose keys are
 * snake_case, mapped through @SerialName. UUID and Instant values, including each element of
 * currentWorkoutIds, go through the shared custom serializers. The release mode arrives as a raw
 * string and is turned into a ReleaseMode only when read.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so a payload missing any other key still decodes with the listed
 * value. Note that canSwitchToSequence defaults to true, while archived and canDelete default to
 * false.
 */
@Serializable
data class SeriesSummary(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID,
    val name: String,
    val description: String? = null,
    val window: String? = null,
    @SerialName("workout_count") val workoutCount: Int = 0,
    val done: Int = 0,
    @SerialName("club_average") val clubAverage: Int = 0,
    @SerialName("my_rank") val myRank: Int? = null,
    @SerialName("release_mode") val releaseModeRaw: String? = null,
    @Serializable(with = InstantSerializer::class) @SerialName("opens_at") val opensAt: Instant? = null,
    @Serializable(with = InstantSerializer::class) @SerialName("closes_at") val closesAt: Instant? = null,
    @SerialName("place_count") val placeCount: Int? = null,
    @SerialName("opened_count") val openedCount: Int? = null,
    @SerialName("done_so_far") val doneSoFar: Int? = null,
    @SerialName("current_workout_ids")
    val currentWorkoutIds: List<@Serializable(with = UUIDSerializer::class) UUID> = emptyList(),
    @SerialName("next_workout_id")
    @Serializable(with = UUIDSerializer::class) val nextWorkoutId: UUID? = null,
    @Serializable(with = InstantSerializer::class) @SerialName("next_opens_at") val nextOpensAt: Instant? = null,
    @SerialName("first_opens_on") val firstOpensOn: String? = null,
    @SerialName("cadence_days") val cadenceDays: Int? = null,
    @SerialName("open_days") val openDays: Int? = null,
    val archived: Boolean = false,
    @SerialName("can_delete") val canDelete: Boolean = false,
    @SerialName("can_switch_to_sequence") val canSwitchToSequence: Boolean = true,
) {
    // This is recomputed via ReleaseMode.fromRaw on every access, and releaseModeRaw may be null.
    // As a getter with no backing field, it is not part of the serialized form.
    val releaseMode: ReleaseMode get() = ReleaseMode.fromRaw(releaseModeRaw)
}
