package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.InstantSerializer
import app.zenmerex.android.domain.UUIDSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A club as the clubs list and the join answers show it. */
@Serializable
data class ClubSummary(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val name: String,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("brand_colour") val brandColour: String? = null,
    @SerialName("has_image") val hasImage: Boolean = false,
    @SerialName("image_version") val imageVersion: String? = null,
    @SerialName("time_zone") val timeZone: String? = null,
    /** "admin" or "member". */
    val role: String = "member",
    @SerialName("erg_type") val ergType: ErgType? = null,
)

/** My ask to join a club that asks first, still waiting for its admins. */
@Serializable
data class PendingAsk(
    @SerialName("club_id") @Serializable(with = UUIDSerializer::class) val clubId: UUID,
    @SerialName("club_name") val clubName: String,
    @SerialName("asked_at") @Serializable(with = InstantSerializer::class) val askedAt: Instant? = null,
)

/** The clubs I am in, and the clubs I asked to join. */
@Serializable
data class MyClubs(
    val clubs: List<ClubSummary> = emptyList(),
    val pending: List<PendingAsk> = emptyList(),
)

/** A club's own page, with what the viewer may do there. */
@Serializable
data class ClubDetail(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val name: String,
    val description: String? = null,
    @SerialName("time_zone") val timeZone: String = "UTC",
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("erg_type") val ergType: ErgType? = null,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("brand_colour") val brandColour: String? = null,
    @SerialName("has_image") val hasImage: Boolean = false,
    @SerialName("image_version") val imageVersion: String? = null,
    @SerialName("auto_approve_requests") val autoApproveRequests: Boolean = false,
    /** Sent to admins only. */
    @SerialName("join_code") val joinCode: String? = null,
    /** The club's join link; sent to admins only. */
    @SerialName("club_link") val clubLink: String? = null,
    val members: List<ClubMember>? = null,
)

@Serializable
data class ClubMember(
    @SerialName("user_id") @Serializable(with = UUIDSerializer::class) val userId: UUID,
    val username: String,
    /** "admin" or "member". */
    val role: String = "member",
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("is_me") val isMe: Boolean = false,
)

/** Someone's ask to join a club, waiting for an admin. */
@Serializable
data class JoinRequest(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val name: String,
    val message: String? = null,
    @SerialName("asked_at") @Serializable(with = InstantSerializer::class) val askedAt: Instant? = null,
)

/** The answer to joining by code: "joined", "already_a_member" or "asked". */
@Serializable
data class JoinClubResult(val status: String, val club: ClubSummary)

@Serializable
data class RedeemInviteResult(
    @SerialName("club_id") @Serializable(with = UUIDSerializer::class) val clubId: UUID,
)

/** A newly minted personal invite: one person, once, until it expires. */
@Serializable
data class ClubInvite(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val url: String,
    @SerialName("expires_at") @Serializable(with = InstantSerializer::class) val expiresAt: Instant,
)

/** One invite in the admin's list. */
@Serializable
data class ClubInviteRow(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    @SerialName("is_open") val isOpen: Boolean = false,
    @SerialName("expires_at") @Serializable(with = InstantSerializer::class) val expiresAt: Instant? = null,
    @SerialName("redeemed_by") val redeemedBy: String? = null,
)

/** The answer to setting the club's erg: how many workouts moved, and onto which erg. */
@Serializable
data class ClubErgResult(
    val converted: Int = 0,
    @SerialName("erg_type") val ergType: ErgType? = null,
)

/** One line of the club's admin history. */
@Serializable
data class ClubHistoryEntry(
    @Serializable(with = InstantSerializer::class) val at: Instant,
    val actor: String? = null,
    val text: String,
)

@Serializable
data class ClubHistoryPage(
    val entries: List<ClubHistoryEntry> = emptyList(),
    /** True when an older page exists. */
    val older: Boolean = false,
)

/** The club's week: its dates and figures, the member feed and the top list. */
@Serializable
data class ClubActivity(
    val week: Week? = null,
    val feed: List<FeedItem>? = null,
    val top: List<TopRow>? = null,
) {
    @Serializable
    data class Week(
        @SerialName("starts_on") val startsOn: String,
        @SerialName("ends_on") val endsOn: String,
        val sessions: Int = 0,
        val rowers: Int = 0,
        val meters: Int = 0,
    )

    @Serializable
    data class FeedItem(
        @SerialName("session_id") @Serializable(with = UUIDSerializer::class) val sessionId: UUID,
        @SerialName("workout_title") val workoutTitle: String,
        @SerialName("value_str") val valueStr: String = "",
        val note: String? = null,
        @SerialName("rowed_at") @Serializable(with = InstantSerializer::class) val rowedAt: Instant,
        val counted: Boolean = false,
    )

    @Serializable
    data class TopRow(
        @SerialName("user_id") @Serializable(with = UUIDSerializer::class) val userId: UUID,
        val name: String,
        @SerialName("is_me") val isMe: Boolean = false,
        val sessions: Int = 0,
        val watts: Int = 0,
        val seconds: Int = 0,
        val meters: Int = 0,
        @SerialName("watts_str") val wattsStr: String = "",
        @SerialName("time_str") val timeStr: String = "",
        @SerialName("meters_str") val metersStr: String = "",
    )
}

/** The orders of the week's top list. */
enum class ClubTopSort(val label: String) {
    Watts("W"),
    Time("Time"),
    Meters("Meters");

    /** Biggest first; ties keep the server's order. */
    fun sorted(rows: List<ClubActivity.TopRow>): List<ClubActivity.TopRow> = when (this) {
        Watts -> rows.sortedByDescending { it.watts }
        Time -> rows.sortedByDescending { it.seconds }
        Meters -> rows.sortedByDescending { it.meters }
    }
}
