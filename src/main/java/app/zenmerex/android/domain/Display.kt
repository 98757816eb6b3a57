package app.zenmerex.android.domain

import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Units for shown and spoken distances. */
@Serializable
enum class MetricDisplay {
    @SerialName("metres") Metres,
    @SerialName("kilometres") Kilometres;

    companion object {
        val default: MetricDisplay = Metres
    }
}

object CompletionDisplay {
    /** E.g. 48 → "48 %". */
    fun percent(value: Int): String = "$value %"
}

/** A club's brand colour as written: "#RRGGBB". */
object BrandColour {
    /** Opaque ARGB for a "#RRGGBB" string; null for anything else. */
    fun rgb(hex: String?): Long? {
        val digits = hex?.trim()?.removePrefix("#") ?: return null
        if (digits.length != 6) return null
        return digits.toLongOrNull(16)?.let { 0xFF000000L or it }
    }
}

/** The gap of an entry behind the leader, e.g. "+21.0 s", "−40 W", "−120 m". */
class AttemptDelta private constructor(val text: String) {
    companion object {
        /** [unit] is the board's metric: "time" (seconds), "power" (watts) or a distance in metres. */
        fun of(unit: String, leader: Double, entry: Double): AttemptDelta? {
            val delta = entry - leader
            if (delta == 0.0 || delta.isNaN() || delta.isInfinite()) return null
            val sign = if (delta > 0) "+" else "−"
            val size = abs(delta)
            val amount = when (unit) {
                "time" -> if (size >= 60) PaceMath.formatTenths(size) else "%.1f s".format(Locale.ROOT, size)
                "power" -> "${Rounding.halfAwayFromZeroToInt(size)} W"
                else -> "${Rounding.halfAwayFromZeroToInt(size)} m"
            }
            return AttemptDelta(sign + amount)
        }
    }
}

/** Effort bands for pace slabs, easy to all-out ([colourRamp]), and two shown outside the ramp. */
enum class IntensityBand {
    Recovery, Endurance, Steady, Threshold, Hard, Sprint,
    Unplaceable, Hatched;

    companion object {
        val colourRamp: List<IntensityBand> = listOf(Recovery, Endurance, Steady, Threshold, Hard, Sprint)
    }
}
