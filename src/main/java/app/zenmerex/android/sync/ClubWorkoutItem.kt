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
import kotlinx.serialization.json.JsonElement

/**
 * One workout as a club showed it to this member.
 */
@Serializable
data class ClubWorkoutItem(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID,
    val title: String,
    @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") val ergType: ErgType? = null,
    val blocks: List<Block> = emptyList(),
    @SerialName("series_name") val seriesName: String? = null,
    val window: String? = null,
    val available: Boolean = true,
    @SerialName("counting_rule") val countingRule: String = "",
    @SerialName("is_official") val isOfficial: Boolean = false,
    @SerialName("needs_consent") val needsConsent: Boolean = false,
    @SerialName("consent_notice") val consentNotice: String? = null,
    @SerialName("scoring_rule") val scoringRule: String = "",
    @SerialName("done_count") val doneCount: Int? = null,
    @SerialName("effort_count") val effortCount: Int? = null,
    /** The series's id; null when the workout has no series. */
    @SerialName("series_id")
    @Serializable(with = UUIDSerializer::class)
    val seriesId: UUID? = null,
    @SerialName("series_position") val seriesPosition: Int? = null,
    @SerialName("series_place_count") val seriesPlaceCount: Int? = null,
    /** When the workout opens and closes; null when not sent. */
    @SerialName("opens_at")
    @Serializable(with = InstantSerializer::class)
    val opensAt: Instant? = null,
    @SerialName("closes_at")
    @Serializable(with = InstantSerializer::class)
    val closesAt: Instant? = null,
    /** The raw schedule state label from the server; read through [state].
     *  Optional on read. */
    @SerialName("state") val stateRaw: String? = null,
    /** Whether the member holds dates for it at all. */
    @SerialName("own_dates") val ownDates: Boolean = false,
    @SerialName("done_percent") val donePercent: Int? = null,
    /** The raw on_its_own flag; null when the server did not send it. Read
     *  through [onItsOwn] and [ownWindowSent]. */
    @SerialName("on_its_own") val onItsOwnRaw: Boolean? = null,
    /** The member's own window, when sent. */
    @SerialName("own_opens_at")
    @Serializable(with = InstantSerializer::class)
    val ownOpensAt: Instant? = null,
    @SerialName("own_closes_at")
    @Serializable(with = InstantSerializer::class)
    val ownClosesAt: Instant? = null,
    /** The series placements; null when not sent. */
    val series: List<SeriesPlacement>? = null,
    /** The member's own result, or null when there is none. */
    @SerialName("my_result") val myResult: MyResult? = null,
    /** Whether the workout is hidden; absent reads as false. */
    val hidden: Boolean = false,
    /** The IANA time zone for formatting the times. Optional on read. */
    @SerialName("time_zone") val timeZone: String? = null,
    /** The benchmark the organizer set, if any. */
    val benchmark: BenchmarkRef? = null,
    /** The workout's kind; defaults to "erg" when absent. */
    val kind: String = "erg",
    /** The raw Grand Prix facts when [kind] is "grand_prix"; read through
     *  [game]. */
    @SerialName("game") val gameRaw: JsonElement? = null,
) {
    /** The schedule state parsed from [stateRaw]. */
    val state: ScheduleState get() = ScheduleState.fromRaw(stateRaw)

    /** [onItsOwnRaw], defaulting to true when the server did not send it. */
    val onItsOwn: Boolean get() = onItsOwnRaw != false

    /** True only when the server sent [onItsOwnRaw]. */
    val ownWindowSent: Boolean get() = onItsOwnRaw != null

    /** True only for a Grand Prix card. */
    val isGrandPrix: Boolean get() = kind == GRAND_PRIX_KIND

    /** The decoded Grand Prix facts, or null when [gameRaw] gives none. */
    val game: GrandPrixGame? get() = GrandPrixGame.from(gameRaw)

    /** Second line of a Grand Prix card — "Grand Prix", followed by the race
     *  line when there is one — or null for any other kind. */
    val grandPrixLine: String?
        get() {
            // Every other kind, including the default "erg", gets no second line, so callers can
            // treat null as "show nothing".
            if (!isGrandPrix) return null
            // No decoded facts and no race line both come out as an empty story, so either case
            // yields the plain label.
            val story = game?.raceLine.orEmpty()
            // An empty story gives exactly "Grand Prix" with no trailing separator. A race line
            // "Heat 2" gives "Grand Prix · Heat 2".
            return if (story.isEmpty()) "Grand Prix" else "Grand Prix · $story"
        }

    /** This workout as a template, with epoch timestamps and a rower when no
     *  erg type is set. */
    fun asTemplate(): WorkoutTemplate = WorkoutTemplate(
        id = id,
        title = title,
        blocks = blocks,
        createdAt = Instant.EPOCH,
        updatedAt = Instant.EPOCH,
        restMode = restMode,
        ergType = ergType ?: ErgType.Rower,
    )

    companion object {
        /** The [kind] value for a Grand Prix card. */
        const val GRAND_PRIX_KIND = "grand_prix"

        /** The counting instruction for a Grand Prix workout, naming the code
         *  when one is given. */
        fun grandPrixCountingFallback(code: String?): String {
            // A null code leaves the tail empty, so the sentence ends right after "Grand Prix".
            // For example, code "A7" gives "Ride it in Grand Prix with the code A7. The game sends
            // your ride here, …".
            val tail = code?.let { " with the code $it" }.orEmpty()
            return "Ride it in Grand Prix$tail. The game sends your ride here, " +
                "and it counts for the club when the game confirms your finish."
        }
    }
}
