package app.zenmerex.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The Grand Prix facts of a club workout card. */
@Serializable
data class GrandPrixGame(
    val code: String? = null,
    @SerialName("board_url") val boardUrl: String? = null,
    @SerialName("race_line") val raceLine: String? = null,
) {
    companion object {
        /** Decodes [raw] leniently: null when absent or not a game object. */
        fun from(raw: JsonElement?): GrandPrixGame? =
            raw?.let { runCatching { SyncJson.decodeFromJsonElement(serializer(), it) }.getOrNull() }
    }
}
