package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import app.zenmerex.android.domain.WorkoutOrder
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The attempt named by the attempt's `bestSessionId`; without that link, the
 *  PB on the same erg type. `null` when nothing matches. */
fun List<WorkoutAttempt>.best(attempt: WorkoutAttempt): WorkoutAttempt? {
    // Read once into a local so the null check and the lambda use the same value.
    val bestSessionId = attempt.bestSessionId
    // A set link never falls back to the PB search; an unmatched id yields null.
    return if (bestSessionId != null) firstOrNull { it.sessionId == bestSessionId }
    else find { it.isPb && it.ergType == attempt.ergType }
}

/** Deadline of this workout as resolved by [WorkoutOrder] from its series and
 *  closing time. */
val ClubWorkoutItem.deadline: Instant?
    get() = WorkoutOrder.deadline(
        series, closesAt,
        { it.archived },
        { it.state == ScheduleState.Closed || it.state == ScheduleState.Upcoming },
        { it.closesAt },
    )

/** One series a club workout is placed in, with its dates and progress there. */
@Serializable
data class SeriesPlacement(
    @SerialName("series_id") @Serializable(with = UUIDSerializer::class) val seriesId: UUID,
    @SerialName("series_name") val seriesName: String = "",
    val position: Int? = null,
    @SerialName("place_count") val placeCount: Int? = null,
    @SerialName("opens_at") @Serializable(with = InstantSerializer::class) val opensAt: Instant? = null,
    @SerialName("closes_at") @Serializable(with = InstantSerializer::class) val closesAt: Instant? = null,
    val archived: Boolean = false,
    @SerialName("state") val stateRaw: String? = null,
    @SerialName("done_percent") val donePercent: Int? = null,
) {
    val state: ScheduleState get() = ScheduleState.fromRaw(stateRaw)

    /** True when this placement carries dates of its own rather than the series's. */
    fun hasOwnDates(series: SeriesSummary): Boolean =
        (opensAt != null && opensAt != series.opensAt) || (closesAt != null && closesAt != series.closesAt)
}

/** The member's own result on a club workout. */
@Serializable
data class MyResult(
    val rank: Int? = null,
    @SerialName("value_str") val valueStr: String? = null,
    val done: Boolean = false,
    /** "time" or "power". */
    val metric: String? = null,
    val value: Double? = null,
    @SerialName("rowed_at") @Serializable(with = InstantSerializer::class) val rowedAt: Instant? = null,
)

/** One of the member's attempts at a club workout. */
@Serializable
data class WorkoutAttempt(
    @SerialName("session_id") @Serializable(with = UUIDSerializer::class) val sessionId: UUID,
    @SerialName("best_session_id") @Serializable(with = UUIDSerializer::class) val bestSessionId: UUID? = null,
    @SerialName("is_pb") val isPb: Boolean = false,
    @SerialName("erg_type") val ergType: ErgType? = null,
    @SerialName("value_str") val valueStr: String = "",
    @SerialName("rowed_at") @Serializable(with = InstantSerializer::class) val rowedAt: Instant? = null,
)

@Serializable
data class ClubWorkoutHistory(val attempts: List<WorkoutAttempt> = emptyList())

/** One row of a club workout's leaderboard. */
@Serializable
data class LeaderEntry(
    val rank: Int,
    val username: String,
    @SerialName("value_str") val valueStr: String = "",
    @SerialName("is_me") val isMe: Boolean = false,
    @SerialName("average_watts") val averageWatts: Int? = null,
    @SerialName("achieved_at") @Serializable(with = InstantSerializer::class) val achievedAt: Instant? = null,
    val value: Double? = null,
    /** "time" or "power". */
    val metric: String? = null,
)

/** One member's row on a series board: how many of the opened workouts they have done. */
@Serializable
data class BoardRow(
    val rank: Int,
    val name: String,
    @SerialName("is_me") val isMe: Boolean = false,
    @SerialName("shown_done") val shownDone: Int = 0,
    @SerialName("shown_of") val shownOf: Int = 0,
    val note: String? = null,
)

@Serializable
data class SeriesBoard(val rows: List<BoardRow> = emptyList(), val series: SeriesSummary? = null)

/** How an edit of a club workout that already has results is saved. */
enum class ClubWorkoutEditMode(val raw: String) { Reset("reset"), New("new") }

/** The answer to editing a club workout: saved, or a decision the admin must make first. */
@Serializable
data class ClubWorkoutEdit(
    @SerialName("needs_decision") val needsDecision: Boolean = false,
    /** "saved", "reset", "copied", or "needs_decision". */
    val outcome: String = "",
    val workout: ClubWorkoutItem,
    /** How many results the edit sets against an older version. */
    val losing: Int = 0,
    @SerialName("what_changed") val whatChanged: String = "",
)

/** A live event open on a workout now. */
@Serializable
data class LiveEvents(
    @SerialName("watch_url") val watchUrl: String,
    val title: String? = null,
    @SerialName("closes_at") @Serializable(with = InstantSerializer::class) val closesAt: Instant? = null,
)

/** A published workout: its share code and link. */
@Serializable
data class PublishResult(val code: String, val url: String = "")

/** A change to a series's schedule. */
@Serializable
data class SeriesSchedule(
    @SerialName("release_mode") val releaseMode: String? = null,
    /** The first opening day, ISO date in the club's time zone. */
    @SerialName("first_opens_on") val firstOpensOn: String? = null,
    @SerialName("cadence_days") val cadenceDays: Int? = null,
    @SerialName("open_days") val openDays: Int? = null,
)

/** What a schedule change would do to the series's workouts. */
@Serializable
data class SchedulePreview(val moved: Int = 0, val rows: List<Row> = emptyList()) {
    @Serializable
    data class Row(
        @SerialName("workout_id") @Serializable(with = UUIDSerializer::class) val workoutId: UUID,
        val title: String = "",
        @SerialName("opens_at") @Serializable(with = InstantSerializer::class) val opensAt: Instant? = null,
        @SerialName("closes_at") @Serializable(with = InstantSerializer::class) val closesAt: Instant? = null,
    )
}

/** What saving a template edit costs: results that stay with the older version. */
@Serializable
data class VersionCost(
    @SerialName("result_count") val resultCount: Int = 0,
    val message: String = "",
)

@Serializable data class SeriesBody(val name: String, val description: String? = null)
@Serializable data class PlacementBody(
    @SerialName("opens_at") @Serializable(with = InstantSerializer::class) val opensAt: Instant? = null,
    @SerialName("closes_at") @Serializable(with = InstantSerializer::class) val closesAt: Instant? = null,
)
@Serializable data class HiddenBody(val hidden: Boolean)
@Serializable data class OnItsOwnBody(@SerialName("on_its_own") val onItsOwn: Boolean)
@Serializable data class ClubErgBody(@SerialName("erg_type") val ergType: ErgType? = null)
@Serializable data class ClubColourBody(@SerialName("brand_colour") val brandColour: String? = null)
@Serializable data class AutoApproveBody(@SerialName("auto_approve_requests") val autoApproveRequests: Boolean)
@Serializable data class ClubUpdateBody(val name: String? = null, val description: String? = null)
@Serializable
data class OrphanRenameBody(
    @SerialName("original_name") val originalName: String,
    @SerialName("replacement_name") val replacementName: String,
)
