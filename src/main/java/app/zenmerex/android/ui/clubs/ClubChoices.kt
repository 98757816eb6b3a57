package app.zenmerex.android.ui.clubs

import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.SyncClient
import java.io.ByteArrayOutputStream
import java.util.UUID

/** The colour page's pick: untouched shows the club's current colour; a pick, even of none, wins. */
sealed interface ColourChoice {
    fun shown(current: String?): String?

    data object Untouched : ColourChoice {
        override fun shown(current: String?): String? = current
    }

    data class Picked(val hex: String?) : ColourChoice {
        override fun shown(current: String?): String? = hex
    }
}

/** The club erg picker's options; [Any] lets every erg count. */
enum class ErgChoice(val label: String, val erg: ErgType?) {
    Any("Any erg", null),
    Rower("Rower", ErgType.Rower),
    Dynamic("Dynamic", ErgType.Dynamic),
    Skierg("SkiErg", ErgType.Skierg);

    companion object {
        fun of(erg: ErgType?): ErgChoice = entries.first { it.erg == erg }
    }
}

/** One figure of a strip: the value with an optional smaller tail, and its label. */
data class ClubFigure(
    val value: String,
    val label: String,
    val tail: String? = null,
    /** A worded value, set in the smaller size. */
    val phrase: Boolean = false,
    val ink: Color? = null,
)

/** "1st", "2nd", "3rd", "11th", "22nd". */
fun Int.ordinal(): String {
    val suffix = if (this % 100 in 11..13) "th" else when (this % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
    return "$this$suffix"
}

/** The club's admin page on the web. */
fun clubWebPath(clubId: UUID): String = "/clubs/$clubId/admin"

/** The middle square of [bitmap], scaled to 256 × 256 and encoded as JPEG. */
fun squareCrop256(bitmap: Bitmap): ByteArray {
    val side = minOf(bitmap.width, bitmap.height)
    val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
    val scaled = Bitmap.createScaledBitmap(square, 256, 256, true)
    return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/** Puts your own entry on the workout's board into [results]; nothing when you have none or the fetch fails. */
suspend fun loadOwnResults(
    client: SyncClient,
    clubId: UUID,
    workoutId: UUID,
    results: SnapshotStateMap<UUID, LeaderEntry>,
) {
    runCatching { client.fetchClubLeaderboard(clubId, workoutId) }.getOrNull()
        ?.firstOrNull { it.isMe }?.let { results[workoutId] = it }
}
