/*
 * Drives IntervalCues with a fake clock and an IntervalEngine fed by simulated rowing. Each spoken
 * line is recorded with the clock time, so prep lines, 3-2-1 countdowns, boundary lines and finish
 * lines can be compared as plain strings. FakeClock runs due tasks in time order and then in
 * scheduling order. Rig moves forward in half-second steps and adds metres only during work
 * intervals. It reports each interval the engine completes to the cues, followed by
 * intervalStarted unless the workout has finished. Tests also call the pause, resume, skip and
 * erg-clock hooks directly to check how cues are rescheduled.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Test

class IntervalCuesTest {
    private class FakeClock : CueScheduler {
        /**
         * `seq` breaks ties between tasks due at the same moment, so they run in the order they
         * were scheduled.
         */
        private class Task(val at: Double, val seq: Int, val block: () -> Unit) : CueScheduler.Cancellable {
            var cancelled = false
            override fun cancel() { cancelled = true }
        }
        var t = 0.0
        private val tasks = ArrayList<Task>()
        override fun now() = t
        override fun after(delaySeconds: Double, block: () -> Unit): CueScheduler.Cancellable =
            Task(t + delaySeconds, tasks.size, block).also { tasks.add(it) }

        fun advanceTo(to: Double) {
            while (true) {
                // The list is filtered again on every pass, so a task scheduled by a running block
                // also runs if it falls due by `to`. The 1e-9 margin absorbs floating-point error.
                val task = tasks.filter { !it.cancelled && it.at <= to + 1e-9 }
                    .minWithOrNull(compareBy<Task>({ it.at }, { it.seq })) ?: break
                // Marked before running so the loop never picks it again.
                task.cancelled = true
                // `maxOf` keeps the clock from moving backwards for a task scheduled with a
                // negative delay.
                t = maxOf(t, task.at)
                task.block()
            }
            // The clock always ends at `to`, even when no task was due.
            t = to
        }
    }

    /** One workout: the engine fed by a rower at 5 m/s, cues bound to it as a session would. */
    private class Rig(vararg blocks: Block) {
        val clock = FakeClock()
        val lines = ArrayList<String>()
        val engine = IntervalEngine(WorkoutTemplate(UUID.randomUUID(), "T", blocks.toList(), Instant.EPOCH, Instant.EPOCH))
        val cues = IntervalCues(object : CueVoice {
            override fun say(cue: Cue) { lines.add("%.1f %s".format(Locale.ROOT, clock.t, cue.text)) }
            override fun prewarm(bridgeToSeconds: Double?) {}
        }, clock, pb5kSeconds = { 1200 }).also { it.bind(engine) }
        var meters = 0.0

        fun begin() { cues.armed(); engine.start(); cues.rowing() }

        fun rowTo(to: Double) {
            while (clock.t < to - 1e-9) {
                // Steps are at most 0.5 s, and the last step shrinks to land exactly on `to`.
                val step = min(0.5, to - clock.t)
                clock.advanceTo(clock.t + step)
                // At 5 m/s, 500 m takes 100 s; rest adds no metres.
                if (engine.currentInterval?.kind == IntervalKind.Work) meters += 5 * step
                for (done in engine.update(clock.t, meters)) {
                    cues.boundary(done, meters)
                    if (engine.state != IntervalEngine.State.Finished) cues.intervalStarted()
                }
            }
        }

        /**
         * Returns the lines so far and clears them, so each check sees only new output.
         */
        fun take(): List<String> = lines.toList().also { lines.clear() }
    }

    private val fast = Target(pace = 110.0)
    /** 30 s work, 60 s rest, 30 s work. */
    private fun timedRig() = Rig(Block(work = Duration.Time(30), rest = Duration.Time(60), repeats = 2, target = fast))

    @Test
    fun speaksAWorkoutFromPrepToFinish() {
        val rig = Rig(Block(work = Duration.Distance(500), rest = Duration.Time(60), repeats = 2, target = fast))
        rig.begin()
        // 500 m ends at 100, the 60 s rest ends at 160 and the second 500 m ends at 260, so the
        // prep lines fall 10 s before 100 and before 160.
        rig.rowTo(300.0)
        assertEquals(
            listOf(
                "90.0 In 10 seconds: 1 minute rest", "97.0 3", "98.0 2", "99.0 1",
                "100.0 Done. Next: 1 minute rest",
                "150.0 In 10 seconds, last one: 500 metres at 1:50 pace", "156.9 3", "157.9 2", "158.9 1",
                "260.0 Workout complete. 1000 metres.",
            ),
            rig.lines,
        )
    }

    @Test
    fun pauseResumeAndSkipCancelAndReschedule() {
        val rig = timedRig()
        rig.begin()
        rig.rowTo(40.0)
        assertEquals(listOf("20.0 In 10 seconds: 1 minute rest", "27.0 3", "28.0 2", "29.0 1", "30.0 Done."), rig.take())
        rig.cues.paused()
        rig.clock.advanceTo(200.0)
        rig.cues.resumed()
        // The rest had 50 s left when paused at 40, so resuming at 200 puts its end at 250 and its
        // prep line at 240.
        rig.clock.advanceTo(241.0)
        rig.cues.skippedTo(rig.engine.nextInterval!!)
        rig.cues.ergElapsed(5.0)
        rig.clock.advanceTo(400.0)
        assertEquals(
            listOf(
                "40.0 Paused.", "200.0 Resuming.",
                "240.0 In 10 seconds, last one: 30 seconds at 1:50 pace", "241.0 Next: 30 seconds at 1:50 pace",
            ),
            rig.take(),
        )
        rig.cues.resumed()
        rig.clock.advanceTo(460.0) // the step restarts from zero, prep line and countdown with it
        assertEquals(
            listOf("400.0 Resuming.", "450.0 In 10 seconds, last one: 30 seconds at 1:50 pace", "456.9 3", "457.9 2", "458.9 1"),
            rig.take(),
        )
    }

    @Test
    fun reanchorsOnTheErgClockOutsideTheTolerance() {
        val rig = timedRig()
        rig.begin()
        rig.rowTo(30.0)
        rig.take()
        rig.clock.advanceTo(35.0)
        rig.cues.ergElapsed(8.0) // 3 s ahead: the step now began at 27
        rig.clock.advanceTo(36.0)
        rig.cues.ergElapsed(20.0) // one-shot: ignored
        rig.clock.advanceTo(47.0)
        rig.cues.restRemaining(40.1) // within 0.25 s of 40
        rig.clock.advanceTo(50.0)
        rig.cues.restRemaining(30.0) // 7 s behind: the step now began at 20
        // Neither 0 nor 61, which is above the 60 s rest, moves the anchor; the prep line at 70
        // stays 10 s before the end at 20 + 60.
        rig.cues.restRemaining(0.0)
        rig.cues.restRemaining(61.0)
        rig.clock.advanceTo(89.0)
        assertEquals(
            listOf("70.0 In 10 seconds, last one: 30 seconds at 1:50 pace", "76.9 3", "77.9 2", "78.9 1"),
            rig.take(),
        )
    }

    @Test
    fun engineCuesSpeakWithoutAPlanAndTheBackstopSkipsSpokenDigits() {
        val distance = Rig(
            Block(SegmentRole.WarmUp, Duration.Distance(250)),
            Block(work = Duration.Distance(500), target = Target(pbOffset = 0.0)),
        )
        distance.begin()
        // The 250 m warm-up at 5 m/s ends at 50, so its prep line comes at 40. An offset of 0.0 on
        // a 1200 s 5k gives 2:00.
        distance.rowTo(50.0)
        assertEquals(
            listOf(
                "40.0 In 10 seconds, last one: 500 metres at 2:00 pace", "47.0 3", "48.0 2", "49.0 1",
                "50.0 Last one: 500 metres at 2:00 pace",
            ),
            distance.lines,
        )
        val timed = timedRig()
        timed.begin()
        timed.rowTo(30.0)
        timed.clock.advanceTo(80.0)
        timed.take()
        timed.clock.advanceTo(87.5)
        timed.cues.paused()
        timed.cues.resumed()
        timed.clock.advanceTo(89.5)
        // "3" came at 86.9 before the pause, so after resuming only "2" and "1" are spoken, still
        // on the original timing.
        assertEquals(listOf("86.9 3", "87.5 Paused.", "87.5 Resuming.", "87.9 2", "88.9 1"), timed.lines)
    }

    @Test
    fun finishIsSpokenOnceUntilRearmedAndNamesDistancesFrom100m() {
        val rig = timedRig()
        rig.begin()
        rig.rowTo(10.0)
        rig.cues.ergFinishedWorkout(rig.meters) // not on the last interval
        rig.rowTo(100.0)
        rig.cues.ergFinishedWorkout(rig.meters)
        // At 120 the workout finishes three ways: through the engine, through the boundary after
        // ended() and through the boundary after armed(). Only one of these adds a finish line.
        rig.rowTo(120.0)
        val last = rig.engine.intervals.last()
        rig.cues.ended()
        rig.cues.boundary(last, rig.meters)
        rig.cues.armed()
        rig.cues.boundary(last, rig.meters)
        assertEquals(
            listOf("100.0 Workout complete. 200 metres.", "120.0 Workout complete. 300 metres."),
            rig.lines.filter { "complete" in it },
        )
        // Below 100 m the distance is left out, and 99.6 is not rounded up to reach it.
        assertEquals("Workout complete.", IntervalCues.finishLine(99.6))
        assertEquals("Workout complete. 100 metres.", IntervalCues.finishLine(100.0))
    }

    @Test
    fun prepLineNeedsFiveSecondsAndRoundsItsLead() {
        val rig = timedRig()
        rig.begin()
        rig.rowTo(30.0)
        rig.take()
        // The lines fit 52.6 s of the 60 s rest counted as done. The end falls at 37.4, the 7.4 s
        // lead is spoken as 7, and "3" comes 3.1 s before the end.
        rig.cues.intervalStarted(52.6)
        rig.clock.advanceTo(40.0)
        // 56.0 leaves 4 s, which is under five, so no prep line is spoken and only the countdown
        // runs before the end at 44.
        rig.cues.intervalStarted(56.0)
        rig.clock.advanceTo(50.0)
        assertEquals(
            listOf(
                "30.0 In 7 seconds, last one: 30 seconds at 1:50 pace", "34.3 3", "35.3 2", "36.3 1",
                "40.9 3", "41.9 2", "42.9 1",
            ),
            rig.lines,
        )
    }
}
