package app.zenmerex.android.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Drives spoken coach cues from the prepared [IntervalEngine] position.
 *
 * Lifecycle: [armed] → [rowing] (start latch) → [boundary]… → finish → [ended]. Pending
 * speech/countdown items are cancelled on each boundary, pause, skip and end.
 *
 * Threading: every public entry point takes the `this` lock, holding it across its synchronous
 * mutations while queueing speech. The scheduler is injectable ([CueScheduler]) so this is
 * unit-testable without Android.
 *
 * @param voice       speech output.
 * @param scheduler   cue timing.
 * @param pb5kSeconds user PB5k total seconds for spoken targets.
 * @param display     effective display units (meters vs km) for distance cues.
 * @param log         optional diagnostics sink (defaults to a no-op).
 */
class IntervalCues(
    private val voice: CueVoice,
    private val scheduler: CueScheduler,
    private val pb5kSeconds: () -> Int = { 0 },
    private val display: () -> MetricDisplay = { MetricDisplay.default },
    private val log: (String) -> Unit = {},
) {
    private var engine: IntervalEngine? = null

    // Every entry point serializes on this one lock (`synchronized`).
    private var runStarted = false                  // sticky start latch
    private var stepStartedAt: Double? = null       // scheduler time the current step began
    private var elapsedAtPause: Double? = null      // step elapsed seconds at pause; null = running
    private var finishSpoken = false
    private var prewarmedForRunning = false
    private var appCuesScheduled = false            // app-owned prep + countdown plan armed this step
    private var prepSpoken = false                  // spoke "In N seconds:" for the current step
    private var anchoredToErgClock = false          // realigned against the erg's clock this step
    private var countdownSequenceStarted = false    // the 3/2/1 sequence has started
    private val pending = ArrayList<CueScheduler.Cancellable>()

    /** Bind to the engine and wire its callbacks; they speak only when the app hasn't scheduled its own cues. */
    fun bind(engine: IntervalEngine) {
        this.engine = engine
        engine.onUpcoming = { next, seconds ->
            synchronized(this) {
                // While the app-owned plan is armed, engine cues stay silent so prep and countdown
                // are not spoken twice.
                if (!appCuesScheduled) {
                    val subject = if (isFinalWork(next)) "In $seconds seconds, last one: " else "In $seconds seconds: "
                    announce(subject + spokenLine(next), preempt = false, holdDim = PREP_HOLD_DIM)
                }
            }
        }
        engine.onCountdown = { r -> synchronized(this) { if (!appCuesScheduled) scheduleCountdownDigits(r) } }
    }

    /** Arm (or re-arm on a fresh start/reset): cancel anything pending and reset the latches. */
    fun armed() = synchronized(this) {
        cancelPending(); runStarted = false; prewarmedForRunning = false
        stepStartedAt = null; elapsedAtPause = null; finishSpoken = false
        voice.prewarm()
    }

    /** Workout is rowing: latch the start once and start the first step's cues. */
    fun rowing(): Unit = synchronized(this) {
        // Repeated rowing events are ignored until armed() or ended() clears the latch.
        if (runStarted) return
        runStarted = true
        intervalStarted(0.0)
    }

    /**
     * Start of a step: prewarm the voice once per run, then schedule cues from wall-clock time,
     * offset by [alreadyElapsed].
     */
    fun intervalStarted(alreadyElapsed: Double = 0.0) = synchronized(this) {
        if (!prewarmedForRunning) {
            prewarmedForRunning = true
            voice.prewarm()
        }
        cancelPending(); elapsedAtPause = null
        // Backdates the step start. Example: now 100 s, 12 s already elapsed gives 88.
        stepStartedAt = scheduler.now() - alreadyElapsed
        anchoredToErgClock = false
        prepSpoken = false
        lowestDigitSpoken = null
        scheduleFromWallClock(alreadyElapsed)
    }

    /**
     * Re-anchor against the erg's remaining rest time. Ignored unless cues are scheduled and running,
     * and for `<=0` or over-planned readings.
     */
    fun restRemaining(remaining: Double): Unit = synchronized(this) {
        if (!appCuesScheduled || elapsedAtPause != null) return
        val next = engine?.currentInterval ?: return
        if (next.kind != IntervalKind.Rest) return
        val planned = (next.duration as? Duration.Time)?.seconds ?: return
        if (remaining <= 0.0 || remaining > planned) return
        val started = stepStartedAt ?: return

        val scheduledRemaining = planned - (scheduler.now() - started)
        // Set before the tolerance check, so even an in-tolerance rest reading stops ergElapsed
        // from anchoring again this step. restRemaining itself keeps re-anchoring on every
        // reading.
        anchoredToErgClock = true
        if (abs(scheduledRemaining - remaining) <= ANCHOR_TOLERANCE_SECONDS) return
        log("[cues] rest re-anchored: voice had %.2f s left, erg says %.2f".format(Locale.ROOT, scheduledRemaining, remaining))
        cancelPending()
        val elapsed = planned - remaining
        stepStartedAt = scheduler.now() - elapsed
        scheduleFromWallClock(elapsed)
    }

    /**
     * Re-anchor once against the erg's elapsed time for the current timed step. Ignored when not
     * scheduled, already anchored, paused, or out of range.
     */
    fun ergElapsed(ergElapsed: Double): Unit = synchronized(this) {
        if (!appCuesScheduled || anchoredToErgClock || elapsedAtPause != null) return
        val planned = (engine?.currentInterval?.duration as? Duration.Time)?.seconds ?: return
        if (ergElapsed <= 0.0 || ergElapsed >= planned) return
        val started = stepStartedAt ?: return

        // One-shot: the first in-range reading anchors the step even when it agrees within 0.25 s.
        anchoredToErgClock = true
        val appElapsed = scheduler.now() - started
        if (abs(ergElapsed - appElapsed) <= ANCHOR_TOLERANCE_SECONDS) return
        cancelPending()
        stepStartedAt = scheduler.now() - ergElapsed
        scheduleFromWallClock(ergElapsed)
    }

    /** Cancel pending cues and freeze the step's elapsed time (zero when the step restarts). */
    fun paused(restartsStep: Boolean = false) = synchronized(this) {
        cancelPending()
        // Null when no step has started, so resumed() then speaks "Resuming." but reschedules
        // nothing.
        elapsedAtPause = if (restartsStep) 0.0 else stepStartedAt?.let { scheduler.now() - it }
        // A restarted step speaks its prep line and countdown again.
        if (restartsStep) { prepSpoken = false; lowestDigitSpoken = null }
        voice.say(Cue("Paused.", rate = 1.1, haptic = Cue.Haptic.Boundary))
    }

    /** Skipped ahead: cancel pending cues and announce the next interval. */
    fun skippedTo(next: PreparedInterval) = synchronized(this) {
        cancelPending()
        // Resuming after a skip restarts the new step from zero. Until then, erg readings are
        // ignored as if paused.
        elapsedAtPause = 0.0
        prepSpoken = false
        lowestDigitSpoken = null
        announce("Next: " + spokenLine(next))
    }

    /** Say "Resuming." and reschedule from the elapsed time frozen at pause. */
    fun resumed(): Unit = synchronized(this) {
        voice.say(Cue("Resuming.", rate = 1.1, haptic = Cue.Haptic.Boundary))
        val pausedElapsed = elapsedAtPause ?: return
        elapsedAtPause = null
        stepStartedAt = scheduler.now() - pausedElapsed
        anchoredToErgClock = false
        scheduleFromWallClock(pausedElapsed)
    }

    /** Erg reports the workout finished: speak the finish cue when on the last interval. */
    fun ergFinishedWorkout(totalMeters: Double): Unit = synchronized(this) {
        val engine = engine ?: return
        if (engine.currentInterval != null && engine.nextInterval == null) finish(totalMeters)
    }

    /** Workout ended/resetting: cancel pending cues and reset the run latches. */
    fun ended() = synchronized(this) {
        cancelPending()
        runStarted = false
        stepStartedAt = null
        elapsedAtPause = null
    }

    /** True while the app-owned prep + countdown plan is armed for the current step. */
    internal fun isScheduledOnWallClock(): Boolean = appCuesScheduled

    /**
     * Boundary: cancel pending cues, then speak "Done." (work into a rest of at least
     * [DONE_MIN_REST_SECONDS]) and, when the completed interval wasn't timed, the "Last one:"/"Next:"
     * line for the new interval. With no interval left and the engine finished, speak the finish cue.
     */
    fun boundary(completed: PreparedInterval, totalMeters: Double): Unit = synchronized(this) {
        val engine = engine ?: return
        cancelPending()
        val upcoming = engine.currentInterval
        if (upcoming == null) {
            if (engine.state == IntervalEngine.State.Finished) finish(totalMeters)
            return
        }
        val parts = ArrayList<String>(2)
        // "Done." only over a rest long enough to be conversational (absolute ≥10 s).
        val restSeconds = (upcoming.duration as? Duration.Time)?.seconds
        if (completed.kind == IntervalKind.Work && upcoming.kind == IntervalKind.Rest &&
            restSeconds != null && restSeconds >= DONE_MIN_REST_SECONDS) {
            parts.add("Done.")
        }
        // After a timed step, the upcoming interval was already named by the prep cue before the
        // boundary.
        if (completed.duration !is Duration.Time) {
            val subject = if (isFinalWork(upcoming)) "Last one: " else "Next: "
            parts.add(subject + spokenLine(upcoming))
        }
        // Nothing is spoken when neither part applies, e.g. timed work into a rest under 10 s.
        if (parts.isNotEmpty()) announce(parts.joinToString(" "))
    }

    // MARK: Private

    /** True iff `interval` is a main work target with no further main work in the feed. */
    private fun isFinalWork(interval: PreparedInterval): Boolean {
        if (interval.kind != IntervalKind.Work || interval.role != SegmentRole.Main) return false
        val list = engine?.intervals ?: return false
        // Relies on interval.index being the interval's position in engine.intervals.
        return list.drop(interval.index + 1).none { it.kind == IntervalKind.Work && it.role == SegmentRole.Main }
    }

    /** Single-owner finish cue, guarded by a sticky latch (boundary and fast paths can race). */
    private fun finish(totalMeters: Double) {
        // Only armed() clears this latch, so a finish after ended() without re-arming stays
        // silent.
        if (finishSpoken) return
        finishSpoken = true
        voice.say(Cue(finishLine(totalMeters), preempt = true, haptic = Cue.Haptic.Finish))
    }

    private fun announce(text: String, preempt: Boolean = true, holdDim: Double? = null) {
        voice.say(Cue(text, preempt = preempt, holdDim = holdDim, haptic = Cue.Haptic.Boundary))
    }

    // Lowest countdown digit spoken so far this step (null until any). Used by the stale-tick
    // backstop. Synced via `this`.
    private var lowestDigitSpoken: Int? = null

    /** Speak one countdown digit, tracking the lowest digit voiced this step and logging the time left. */
    private fun countdown(tick: Int) {
        synchronized(this) {
            lowestDigitSpoken = min(lowestDigitSpoken ?: tick, tick)
            val eta = stepStartedAt?.let { started ->
                (engine?.currentInterval?.duration as? Duration.Time)?.seconds?.let { planned ->
                    planned - (scheduler.now() - started)
                }
            }
            val etaText = eta?.let { "%.2f".format(Locale.ROOT, it) } ?: "?"
            log("[cues] spoke %d · step %s s left".format(Locale.ROOT, tick, etaText))
        }
        // Spoken outside the lock so speech output does not run while the lock is held.
        voice.say(Cue(tick.toString(), rate = COUNTDOWN_RATE, preempt = true))
    }

    /** Speak [firstTick] now and schedule the lower digits one second apart. */
    private fun scheduleCountdownDigits(firstTick: Int) {
        // Example: firstTick 3 speaks 3 now, 2 at +1 s and 1 at +2 s. A repeated engine call is
        // ignored until cancelPending.
        if (countdownSequenceStarted) return
        countdownSequenceStarted = true
        countdown(firstTick)
        for (digit in (firstTick - 1) downTo 1) {
            pending.add(
                scheduler.after((firstTick - digit).toDouble()) {
                    countdown(digit)
                },
            )
        }
    }

    /**
     * App-owned plan from an already elapsed offset: when the next interval is main work, schedule
     * the prep line, a voice prewarm and the 3-2-1 countdown ending at the step's end.
     */
    private fun scheduleFromWallClock(alreadyElapsed: Double) {
        // Cleared first so any early return below leaves the engine's onUpcoming/onCountdown
        // callbacks in charge of speaking.
        appCuesScheduled = false
        val engine = engine ?: return
        val current = engine.currentInterval ?: return
        val planned = (current.duration as? Duration.Time)?.seconds ?: return
        val next = engine.nextInterval ?: return
        if (next.kind != IntervalKind.Work || next.role != SegmentRole.Main) return

        appCuesScheduled = true
        // Also blocks the engine's own digit path in scheduleCountdownDigits until cancelPending
        // clears it, so the two countdowns never overlap.
        countdownSequenceStarted = true

        // A negative offset counts as zero, and an offset past the plan yields zero remaining.
        val remaining = max(0.0, planned - max(0.0, alreadyElapsed))
        val lead = min(PREP_LEAD_SECONDS, remaining)

        // prepSpoken keeps a re-anchor or resume from repeating the prep line within one step.
        if (lead >= PREP_FLOOR_SECONDS && !prepSpoken) {
            val spoken = Rounding.halfAwayFromZeroToInt(lead)
            // Example: remaining 60 speaks "In 10 seconds" at 50 s. Remaining 7.4 gives lead 7.4,
            // spoken as 7, fired at once.
            pending.add(scheduler.after(max(0.0, remaining - lead)) {
                synchronized(this) { prepSpoken = true }
                val subject = if (isFinalWork(next)) "In $spoken seconds, last one: " else "In $spoken seconds: "
                announce(subject + spokenLine(next), preempt = false, holdDim = PREP_HOLD_DIM)
            })
        }

        // With a prep cue, the voice is prewarmed ahead of the prep line; otherwise ahead of the 3
        // s mark. Example: remaining 60, lead 10 gives 50, so the prewarm fires at 48.5 s.
        val countdownStart = max(0.0, if (lead >= PREP_FLOOR_SECONDS) remaining - lead else remaining - IntervalEngine.COUNTDOWN_FROM)
        if (countdownStart > 0) {
            pending.add(scheduler.after(max(0.0, countdownStart - CUE_WARMUP_LEAD_SECONDS)) {
                voice.prewarm(CUE_WARMUP_LEAD_SECONDS)
            })
        }

        // Each digit fires at remaining - tick - 0.1 s. Example: remaining 60 gives 3 at 56.9, 2
        // at 57.9 and 1 at 58.9. A digit whose moment has already passed is dropped.
        val commandDelay = remaining + REST_COUNTDOWN_GO_OFFSET_SECONDS
        for (tick in intArrayOf(3, 2, 1)) {
            // Backstop: skip a digit already voiced this step.
            val stillFresh = lowestDigitSpoken?.let { tick < it } ?: true
            if (!stillFresh) continue
            val digitDelay = commandDelay - tick - SCHEDULED_CUE_LEAD_SECONDS
            if (digitDelay < 0) continue
            pending.add(scheduler.after(digitDelay) { countdown(tick) })
        }
    }

    /** Cancel and clear every pending speech/countdown item (does not flush the voice queue). */
    private fun cancelPending() {
        pending.forEach { it.cancel() }
        // Clearing these flags hands cueing back to the engine callbacks until the next plan is
        // armed.
        pending.clear()
        countdownSequenceStarted = false
        appCuesScheduled = false
    }

    private fun spokenLine(p: PreparedInterval): String =
        p.spokenText(pb5kSeconds(), display())

    companion object {
        const val PREP_LEAD_SECONDS = 10.0
        const val PREP_FLOOR_SECONDS: Double = 5.0
        const val CUE_WARMUP_LEAD_SECONDS: Double = 1.5
        const val SCHEDULED_CUE_LEAD_SECONDS: Double = 0.1
        const val REST_COUNTDOWN_GO_OFFSET_SECONDS: Double = 0.0
        const val ANCHOR_TOLERANCE_SECONDS: Double = 0.25
        // Pre-step prep-cue dim, in seconds.
        const val PREP_HOLD_DIM = 7.5

        /** Speaking rate for each countdown digit. */
        const val COUNTDOWN_RATE = 1.15

        /** Shortest rest, in seconds, that still earns the leading "Done.". */
        const val DONE_MIN_REST_SECONDS = 10

        /** Finish line: "Workout complete." plus the spoken distance when the total reached 100 m. */
        fun finishLine(totalMeters: Double): String {
            var out = "Workout complete."
            // Distances under 100 m are left out. 99.6 m is not spoken, 100 m is spoken.
            if (totalMeters >= 100.0) {
                out += " " + SpeechFormat.distance(Rounding.halfAwayFromZeroToInt(totalMeters)) + "."
            }
            return out
        }
    }
}
