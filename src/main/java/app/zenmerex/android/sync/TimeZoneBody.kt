package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body carrying a time zone. */
@Serializable
data class TimeZoneBody(
    @SerialName("time_zone") val timeZone: String,
)
