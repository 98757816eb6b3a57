package app.zenmerex.android.domain

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a block sits in a workout. */
@Serializable
enum class SegmentRole {
    @SerialName("warm_up") WarmUp,
    @SerialName("main") Main,
    @SerialName("cool_down") CoolDown,
}

/** The length of a step: a time or a distance. */
@Serializable
sealed class Duration {
    abstract val label: String

    @Serializable @SerialName("time")
    data class Time(val seconds: Int) : Duration() {
        override val label: String get() = PaceMath.clock(seconds)
    }

    @Serializable @SerialName("distance")
    data class Distance(val meters: Int) : Duration() {
        override val label: String get() = "$meters m"
    }
}

/**
 * A pace target in seconds per 500 m: fixed ([pace]) or relative to the rower's 5k PB pace
 * ([pbOffset] seconds over it; negative is faster).
 */
@Serializable
data class Target(
    val pace: Double? = null,
    @SerialName("pb_offset") val pbOffset: Double? = null,
) {
    /** Seconds per 500 m, or null when relative and no PB is known. */
    fun pace(pb5kSeconds: Int?): Double? =
        pace ?: pbOffset?.let { offset -> pb5kSeconds?.takeIf { it > 0 }?.let { it / 10.0 + offset } }

    val label: String
        get() = pace?.let { PaceMath.formatTenths(it) }
            ?: pbOffset?.let { "PB%+.1f".format(Locale.ROOT, it).replace("-", "−") } ?: ""
}

/** [repeats] × ([work], then [rest]) in one [role], with an optional pace [target]. */
@Serializable
data class Block(
    val role: SegmentRole = SegmentRole.Main,
    val work: Duration,
    val rest: Duration? = null,
    val repeats: Int = 1,
    val target: Target? = null,
)

/** E.g. "4 × 500 m @ 1:50.0 / 1:00 rest". */
val Block.summaryString: String
    get() = buildString {
        if (repeats > 1) append("$repeats × ")
        append(work.label)
        target?.label?.takeIf { it.isNotEmpty() }?.let { append(" @ $it") }
        rest?.let { append(" / ${it.label} rest") }
    }
