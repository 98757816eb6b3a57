/*
 * Turns a workout template into a flat list of work and rest steps and tracks a live session
 * through them from the erg's running totals. The caller calls start with the totals at the off,
 * then feeds each reading to update. Update closes every step whose time or distance the reading
 * has passed, then fires the upcoming and countdown callbacks for the step still running; skip
 * closes the current step early. Each closed step is recorded as a PerformedRun of the seconds and
 * metres between its start mark and its end, and the next step's mark begins exactly there.
 */
package app.zenmerex.android.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IntervalKind { @SerialName("work") Work, @SerialName("rest") Rest }

/** One step of a workout as rowed: a repeat of a block's work, or the rest after it. [index] is its position. */
data class PreparedInterval(
    val index: Int,
    val kind: IntervalKind,
    val role: SegmentRole,
    val duration: Duration,
    val target: Target? = null,
) {
    /** E.g. "500 metres at 1:50 pace", "Warm-up, 5 minutes", "1 minute rest". */
    fun spokenText(pb5kSeconds: Int, display: MetricDisplay): String {
        val amount = when (duration) {
            is Duration.Time -> SpeechFormat.duration(duration.seconds)
            is Duration.Distance -> SpeechFormat.distance(duration.meters, display)
        }
        // Rests take no role prefix and no pace.
        if (kind == IntervalKind.Rest) return "$amount rest"
        // The pace is rounded to whole seconds before it is spoken, e.g. 110.4 s per 500 m gives "
        // at 1:50 pace"; a relative target with no positive PB gives no pace phrase.
        val pace = target?.pace(pb5kSeconds)?.let { " at ${PaceMath.clock(Rounding.halfAwayFromZeroToInt(it))} pace" }
        val prefix = when (role) {
            SegmentRole.WarmUp -> "Warm-up, "
            SegmentRole.CoolDown -> "Cool-down, "
            SegmentRole.Main -> ""
        }
        return prefix + amount + (pace ?: "")
    }
}

/**
 * Walks a template's intervals on the erg's workout totals (elapsed seconds and metres since the
 * start), calling [onUpcoming] [UPCOMING_SECONDS] and [onCountdown] [COUNTDOWN_FROM] seconds before
 * the end of a step that has a next one (distance steps estimate the time at the step's speed).
 */
class IntervalEngine(template: WorkoutTemplate) {
    enum class State { Ready, Running, Finished }

    /**
     * Blocks are made canonical first, so zero rests are dropped, repeats are at least one and
     * equal neighbours are merged before expansion.
     */
    val intervals: List<PreparedInterval> = prepare(WorkoutIdentity.canonical(template.blocks))
    var state: State = State.Ready
        private set
    var onUpcoming: ((next: PreparedInterval, seconds: Int) -> Unit)? = null
    var onCountdown: ((fromDigit: Int) -> Unit)? = null

    private var position = 0
    private var startSeconds = 0.0
    private var startMeters = 0.0
    private var upcomingSent = false
    private var countdownSent = false
    private val runs = ArrayList<PerformedRun>()

    val currentInterval: PreparedInterval? get() = if (state == State.Finished) null else intervals.getOrNull(position)
    val nextInterval: PreparedInterval? get() = if (state == State.Finished) null else intervals.getOrNull(position + 1)
    /** What each completed interval took. */
    val performedRuns: List<PerformedRun> get() = runs

    /** Start the first interval at the erg's current totals. */
    fun start(elapsedSeconds: Double = 0.0, meters: Double = 0.0) {
        position = 0
        runs.clear()
        // With no intervals the engine finishes at once, and update then returns nothing.
        state = if (intervals.isEmpty()) State.Finished else State.Running
        mark(elapsedSeconds, meters)
    }

    /** Feed the erg's totals; returns the intervals this reading completed, in order. */
    fun update(elapsedSeconds: Double, meters: Double): List<PreparedInterval> {
        val completed = ArrayList<PreparedInterval>()
        // Loops so that one reading can close several steps, e.g. a late reading past both a work
        // step and a short rest after it closes both.
        while (state == State.Running) {
            val current = intervals[position]
            val endSeconds: Double
            val endMeters: Double
            when (val d = current.duration) {
                is Duration.Time -> {
                    // A time step ends at its exact boundary, not at the reading's time, so the
                    // next step's clock starts from there; its metres are the reading's, as there
                    // is no finer figure.
                    endSeconds = startSeconds + d.seconds
                    if (elapsedSeconds < endSeconds) break
                    endMeters = meters
                }
                is Duration.Distance -> {
                    endMeters = startMeters + d.meters
                    if (meters < endMeters) break
                    endSeconds = elapsedSeconds
                }
            }
            completed.add(complete(endSeconds, endMeters))
        }
        // Cues go only to a step still running after the completions, measured from its fresh
        // mark.
        if (state == State.Running) cue(elapsedSeconds, meters)
        return completed
    }

    /** Ends the current interval at these totals, recording what was rowed of it. */
    fun skip(elapsedSeconds: Double, meters: Double) {
        if (state == State.Running) complete(elapsedSeconds, meters)
    }

    private fun complete(endSeconds: Double, endMeters: Double): PreparedInterval {
        val current = intervals[position]
        runs.add(PerformedRun(current.index, current.kind, current.role, endSeconds - startSeconds, endMeters - startMeters))
        // The last step finishes the engine instead of advancing, so position stays on it.
        if (position == intervals.lastIndex) state = State.Finished else position++
        mark(endSeconds, endMeters)
        return current
    }

    private fun cue(elapsedSeconds: Double, meters: Double) {
        val next = nextInterval ?: return
        val inSeconds = elapsedSeconds - startSeconds
        val inMeters = meters - startMeters
        // A distance step's remaining time is its remaining metres at the step's average speed so
        // far, e.g. 200 m left after 300 m in 60 s gives 40 s; with no time or metres yet there is
        // nothing to estimate, so no cue is sent.
        val remaining = when (val d = intervals[position].duration) {
            is Duration.Time -> d.seconds - inSeconds
            is Duration.Distance -> if (inSeconds > 0 && inMeters > 0) (d.meters - inMeters) / (inMeters / inSeconds) else return
        }
        if (remaining <= 0) return
        // The flag is set on entering the window, but the callback is skipped when the step is
        // already inside the countdown, so a first reading at 2.4 s left gives only the countdown.
        if (!upcomingSent && remaining <= UPCOMING_SECONDS) {
            upcomingSent = true
            if (remaining > COUNTDOWN_FROM) onUpcoming?.invoke(next, Rounding.halfAwayFromZeroToInt(remaining))
        }
        if (!countdownSent && remaining <= COUNTDOWN_FROM) {
            countdownSent = true
            // The digit is rounded and held to 1 through 3, e.g. 2.4 s left gives 2.
            onCountdown?.invoke(Rounding.halfAwayFromZeroToInt(remaining).coerceIn(1, COUNTDOWN_FROM))
        }
    }

    private fun mark(seconds: Double, meters: Double) {
        startSeconds = seconds
        startMeters = meters
        // Clearing both flags lets each new step cue once.
        upcomingSent = false
        countdownSent = false
    }

    companion object {
        const val UPCOMING_SECONDS = 10
        const val COUNTDOWN_FROM = 3

        private fun prepare(blocks: List<Block>): List<PreparedInterval> {
            val out = ArrayList<PreparedInterval>()
            for ((b, block) in blocks.withIndex()) {
                for (rep in 1..block.repeats) {
                    // Each step's index is its place in the flat list.
                    out.add(PreparedInterval(out.size, IntervalKind.Work, block.role, block.work, block.target))
                    val rest = block.rest ?: continue
                    // A rest follows every repeat except the last repeat of the last block, e.g. a
                    // lone block of 3 × 500 m with 1:00 rest gives work, rest, work, rest, work.
                    if (b < blocks.lastIndex || rep < block.repeats) out.add(PreparedInterval(out.size, IntervalKind.Rest, block.role, rest))
                }
            }
            return out
        }
    }
}
