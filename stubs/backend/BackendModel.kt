// Stand-in for the backend's data: the state the loopback backend stand-in keeps in memory,
// loaded from seed.json. Times are days from the moment the stand-in starts.
@file:UseSerializers(UUIDSerializer::class)

package app.zenmerex.android.stubs.backend

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import kotlinx.serialization.json.JsonElement

@Serializable
class Seed(
    /** The one signed-in member: the user the client's member token stands for. */
    val me: UUID,
    val users: MutableList<User>,
    val palette: List<String> = emptyList(),
    val clubs: MutableList<Club> = mutableListOf(),
    val templates: MutableList<Template> = mutableListOf(),
)

@Serializable
class User(val id: UUID, val name: String)

@Serializable
class Club(
    val id: UUID,
    var name: String,
    var description: String? = null,
    @SerialName("join_code") var joinCode: String,
    @SerialName("auto_approve") var autoApprove: Boolean = true,
    @SerialName("brand_colour") var brandColour: String? = null,
    @SerialName("time_zone") var timeZone: String = "UTC",
    @SerialName("erg_type") var ergType: ErgType? = null,
    @SerialName("image_version") var imageVersion: Int = 0,
    val members: MutableList<Membership> = mutableListOf(),
    val requests: MutableList<Request> = mutableListOf(),
    val invites: MutableList<Invite> = mutableListOf(),
    val series: MutableList<Series> = mutableListOf(),
    val workouts: MutableList<Workout> = mutableListOf(),
    val results: MutableList<Result> = mutableListOf(),
    val history: MutableList<Event> = mutableListOf(),
)

@Serializable
class Membership(val user: UUID, var role: String = "member", val owner: Boolean = false)

@Serializable
class Request(val id: UUID, val user: UUID, val message: String? = null)

@Serializable
class Invite(
    val id: UUID,
    val token: String,
    @SerialName("expires_day") val expiresDay: Double,
    @SerialName("redeemed_by") var redeemedBy: UUID? = null,
)

@Serializable
class Series(
    val id: UUID,
    var name: String,
    var description: String? = null,
    @SerialName("release_mode") var releaseMode: String = "together",
    @SerialName("opens_day") var opensDay: Double? = null,
    @SerialName("closes_day") var closesDay: Double? = null,
    @SerialName("cadence_days") var cadenceDays: Int? = null,
    @SerialName("open_days") var openDays: Int? = null,
    /** Its workouts in position order. */
    val workouts: MutableList<UUID> = mutableListOf(),
    var archived: Boolean = false,
)

@Serializable
class Workout(
    val id: UUID,
    var title: String,
    var blocks: List<Block> = emptyList(),
    @SerialName("rest_mode") var restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") var ergType: ErgType? = null,
    /** What the board ranks: "time" (fastest first) or "power" (most watts first). */
    val metric: String = "time",
    @SerialName("opens_day") var opensDay: Double? = null,
    @SerialName("closes_day") var closesDay: Double? = null,
    var hidden: Boolean = false,
    @SerialName("on_its_own") var onItsOwn: Boolean? = null,
    /** Removed by an admin; restorable. */
    var removed: Boolean = false,
    /** The member template it was made from. */
    @SerialName("template_id") val templateId: UUID? = null,
    val live: Live? = null,
    val kind: String = "erg",
    val game: JsonElement? = null,
)

@Serializable
class Live(val title: String? = null, @SerialName("opens_day") val opensDay: Double, @SerialName("closes_day") val closesDay: Double)

@Serializable
class Result(
    val session: UUID,
    val workout: UUID,
    val user: UUID,
    val seconds: Double,
    val meters: Int,
    val watts: Int,
    val day: Double,
    @SerialName("erg_type") val ergType: ErgType = ErgType.Rower,
    val note: String? = null,
)

@Serializable
class Event(val day: Double, val actor: String? = null, val text: String)

@Serializable
class Template(
    val id: UUID,
    var title: String,
    var blocks: List<Block> = emptyList(),
    @SerialName("rest_mode") var restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") var ergType: ErgType = ErgType.Rower,
    @SerialName("created_day") val createdDay: Double = 0.0,
    @SerialName("updated_day") var updatedDay: Double = 0.0,
)
