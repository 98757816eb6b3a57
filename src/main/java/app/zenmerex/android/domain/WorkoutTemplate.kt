package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A workout plan: its blocks, rest mode and erg. */
@Serializable
data class WorkoutTemplate(
    @Serializable(with = UUIDSerializer::class) val id: UUID,
    val title: String,
    val blocks: List<Block> = emptyList(),
    @SerialName("created_at") @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    @SerialName("updated_at") @Serializable(with = InstantSerializer::class) val updatedAt: Instant,
    @SerialName("rest_mode") val restMode: RestMode = RestMode.Timed,
    @SerialName("erg_type") val ergType: ErgType = ErgType.Rower,
) {
    /** True when some target follows the PB, so an effort ratio can scale it. */
    val hasScalableTarget: Boolean get() = blocks.any { it.target?.pbOffset != null }

    /** Mean target pace (s/500 m) over the main work, one weight per repeat; null without targets. */
    fun averageTargetPace(pb5kSeconds: Int?): Double? {
        val paced = workBlocks().mapNotNull { b -> b.target?.pace(pb5kSeconds)?.let { it to b.repeats } }
        val count = paced.sumOf { it.second }
        return if (count == 0) null else paced.sumOf { it.first * it.second } / count
    }

    internal fun workBlocks(): List<Block> = blocks.filter { it.role == SegmentRole.Main }.ifEmpty { blocks }
}

/**
 * Expected length, e.g. "25 min" (all timed) or "~25 min" (distances at target or PB pace);
 * null when a distance has no pace to go by or the plan is empty.
 */
fun WorkoutTemplate.estimateLabel(pb5kSeconds: Int?): String? {
    if (blocks.isEmpty()) return null
    var seconds = 0.0
    var estimated = false
    val last = blocks.lastIndex
    for ((i, block) in blocks.withIndex()) {
        val pace = block.target?.pace(pb5kSeconds) ?: pb5kSeconds?.takeIf { it > 0 }?.div(10.0)
        fun length(d: Duration): Double? = when (d) {
            is Duration.Time -> d.seconds.toDouble()
            is Duration.Distance -> pace?.let { estimated = true; d.meters / 500.0 * it }
        }
        val reps = block.repeats.coerceAtLeast(1)
        seconds += (length(block.work) ?: return null) * reps
        val rests = if (i == last) reps - 1 else reps
        block.rest?.let { seconds += (length(it) ?: return null) * rests }
    }
    val minutes = Rounding.halfAwayFromZeroToInt(seconds / 60)
    val text = if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
    return if (estimated) "~$text" else text
}

/** The number of work pieces, e.g. "8 intervals". */
val WorkoutTemplate.planCountLabel: String
    get() = blocks.sumOf { it.repeats.coerceAtLeast(1) }.let { if (it == 1) "1 interval" else "$it intervals" }

/** The form in which blocks identify a workout: no empty rests, at least one repeat, equal neighbours merged. */
object WorkoutIdentity {
    fun canonical(blocks: List<Block>): List<Block> {
        val out = ArrayList<Block>()
        for (raw in blocks) {
            val rest = raw.rest?.takeUnless { it == Duration.Time(0) || it == Duration.Distance(0) }
            val block = raw.copy(rest = rest, repeats = raw.repeats.coerceAtLeast(1))
            val previous = out.lastOrNull()
            if (previous != null && previous.copy(repeats = block.repeats) == block) {
                out[out.lastIndex] = previous.copy(repeats = previous.repeats + block.repeats)
            } else {
                out.add(block)
            }
        }
        return out
    }
}

/** How a workout is scored when the club names no rule. */
object WorkoutScoring {
    fun shortDescription(template: WorkoutTemplate): String {
        val works = template.workBlocks().map { it.work }
        return when {
            works.isNotEmpty() && works.all { it is Duration.Distance } -> "Fastest time"
            works.isNotEmpty() && works.all { it is Duration.Time } -> "Most metres"
            else -> "Average pace"
        }
    }
}

/** An effort ratio (1.0 = as planned, 1.05 = 5 % harder) applied to pace targets. */
class EffortAdjustment(val ratio: Double) {
    val isNormal: Boolean get() = abs(ratio - 1.0) < 0.005
    val percent: Int get() = Rounding.halfAwayFromZeroToInt(ratio * 100)

    /** The template with every resolvable pace target fixed at pace / ratio (to the tenth). */
    fun apply(template: WorkoutTemplate, pb5kSeconds: Int?): WorkoutTemplate {
        if (isNormal) return template
        return template.copy(blocks = template.blocks.map { block ->
            val pace = block.target?.pace(pb5kSeconds) ?: return@map block
            block.copy(target = Target(pace = Rounding.halfAwayFromZeroToInt(pace / ratio * 10) / 10.0))
        })
    }
}
