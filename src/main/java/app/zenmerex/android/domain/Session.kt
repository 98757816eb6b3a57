package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One rowed session, as the erg reported it. */
@Serializable
data class Session(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    @SerialName("started_at") @Serializable(with = InstantSerializer::class) val startedAt: Instant,
    @SerialName("ended_at") @Serializable(with = InstantSerializer::class) val endedAt: Instant? = null,
    @SerialName("erg_type") val ergType: ErgType = ErgType.Rower,
    @SerialName("total_seconds") val totalSeconds: Double = 0.0,
    @SerialName("total_meters") val totalMeters: Double = 0.0,
)

/** What was rowed in one prepared interval. */
@Serializable
data class PerformedRun(
    val index: Int,
    val kind: IntervalKind = IntervalKind.Work,
    val role: SegmentRole = SegmentRole.Main,
    val seconds: Double = 0.0,
    val meters: Double = 0.0,
)
