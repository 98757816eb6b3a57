package app.zenmerex.android.app

import android.content.Context
import app.zenmerex.android.audio.IntervalAudio
import app.zenmerex.android.audio.MainLooperCueScheduler
import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.CueScheduler
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.IntervalCues
import app.zenmerex.android.domain.IntervalEngine
import app.zenmerex.android.domain.IntervalKind
import app.zenmerex.android.domain.PreparedInterval
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.connect.DeviceRadios
import app.zenmerex.android.ui.live.LiveSessionState
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * One rowing session: a template's intervals walked by [IntervalEngine] on the PM5's totals, with
 * spoken cues. Pauses shift the totals the engine sees, so the erg's own clock runs on; a skip ends the step at what was rowed.
 */
class SessionModel(
    context: Context,
    private val radios: DeviceRadios,
    private val settings: SettingsTabModel,
    private val benchmarks: BenchmarksTabModel,
    private val realm: () -> RealmScope,
    private val scope: CoroutineScope,
    scheduler: CueScheduler = MainLooperCueScheduler(),
) {
    /** What the session screen shows of the current step. */
    data class Progress(val stage: Stage, val step: PreparedInterval?, val left: String, val paused: Boolean)

    /** Armed until the erg rows; finished once the last interval is done. */
    enum class Stage { Armed, Rowing, Finished }

    private val mutableState = MutableStateFlow(LiveSessionState())
    val state: StateFlow<LiveSessionState> = mutableState.asStateFlow()
    private val mutableProgress = MutableStateFlow<Progress?>(null)
    val progress: StateFlow<Progress?> = mutableProgress.asStateFlow()
    val connectedErgType = MutableStateFlow<ErgType?>(null)

    private val cues = IntervalCues(
        IntervalAudio(context) { settings.current.value.voiceEnabled },
        scheduler,
        pb5kSeconds = { benchmarks.pb5kSeconds.value ?: 0 },
        display = { settings.current.value.metricDisplay },
        log = PM5Log::add,
    )
    private var template: WorkoutTemplate? = null
    private var effort: EffortAdjustment? = null
    private var engine: IntervalEngine? = null
    private var startedAt: Instant? = null
    private var feed: Job? = null
    // The engine sees the erg's totals minus these: time and metres spent paused.
    private var offsetSeconds = 0.0
    private var offsetMeters = 0.0
    private var pausedAt: PM5DataStream.Latest? = null
    private var last: PM5DataStream.Latest? = null
    private var stage = Stage.Armed
    private var firstSeconds = 0.0
    private var firstMeters = 0.0

    init {
        scope.launch { radios.connection.dataStream.latest.collect(LatestToErgTypeCollector(FlowCollector { connectedErgType.value = it })) }
    }

    /** Starts [template] at [adjustment]: prepares its intervals and arms the cues until the erg rows. */
    fun start(template: WorkoutTemplate, adjustment: EffortAdjustment) {
        feed?.cancel()
        val engine = IntervalEngine(adjustment.apply(template, benchmarks.pb5kSeconds.value))
        this.template = template; effort = adjustment; this.engine = engine
        stage = Stage.Armed; startedAt = Instant.now(); offsetSeconds = 0.0; offsetMeters = 0.0; pausedAt = null; last = null
        cues.bind(engine)
        cues.armed()
        mutableState.value = LiveSessionState(LiveSessionState.Phase.Active, template.title)
        publish()
        // The sample already held is the erg's last piece; this one starts with the next.
        feed = scope.launch { radios.connection.dataStream.latest.drop(1).filterNotNull().collect(::sample) }
    }

    private fun sample(latest: PM5DataStream.Latest) {
        val engine = engine ?: return
        last = latest
        if (pausedAt != null) return
        val seconds = latest.elapsedSeconds - offsetSeconds
        val meters = latest.meters - offsetMeters
        if (engine.state == IntervalEngine.State.Ready) {
            if (latest.elapsedSeconds <= 0.0) return
            engine.start(seconds, meters)
            firstSeconds = seconds; firstMeters = meters
            cues.rowing()
            stage = Stage.Rowing
        }
        // The erg's totals reach the end of the last interval: the erg's workout is done.
        val final = engine.currentInterval?.takeIf { engine.nextInterval == null }
        if (final != null) {
            val (stepSeconds, stepMeters) = stepStart(engine)
            val done = when (val d = final.duration) {
                is Duration.Time -> seconds >= stepSeconds + d.seconds
                is Duration.Distance -> meters >= stepMeters + d.meters
            }
            if (done) cues.ergFinishedWorkout(meters)
        }
        for (completed in engine.update(seconds, meters)) {
            cues.boundary(completed, meters)
            if (engine.state == IntervalEngine.State.Running) cues.intervalStarted()
        }
        if (engine.state == IntervalEngine.State.Finished) {
            stage = Stage.Finished
        } else {
            anchor(engine, seconds, meters)
        }
        publish()
    }

    /** Tells the cues the erg's own clock for the current timed step. */
    private fun anchor(engine: IntervalEngine, seconds: Double, meters: Double) {
        val step = engine.currentInterval ?: return
        val planned = (step.duration as? Duration.Time)?.seconds ?: return
        val (stepSeconds, _) = stepStart(engine)
        val elapsed = seconds - stepSeconds
        if (step.kind == IntervalKind.Rest) cues.restRemaining(planned - elapsed) else cues.ergElapsed(elapsed)
    }

    /** The totals at which the engine's current step began: the start plus every completed run. */
    private fun stepStart(engine: IntervalEngine): Pair<Double, Double> {
        val runs = engine.performedRuns
        return (firstSeconds + runs.sumOf { it.seconds }) to (firstMeters + runs.sumOf { it.meters })
    }

    fun pause() {
        if (engine?.state != IntervalEngine.State.Running || pausedAt != null) return
        pausedAt = last
        cues.paused()
        publish()
    }

    fun resume() {
        val at = pausedAt ?: return
        last?.let { offsetSeconds += it.elapsedSeconds - at.elapsedSeconds; offsetMeters += it.meters - at.meters }
        pausedAt = null
        cues.resumed()
        publish()
    }

    /** Ends the current step now; the next one starts from zero. */
    fun skip() {
        val engine = engine?.takeIf { it.state == IntervalEngine.State.Running } ?: return
        val latest = pausedAt ?: last ?: return
        engine.skip(latest.elapsedSeconds - offsetSeconds, latest.meters - offsetMeters)
        val next = engine.currentInterval
        if (next == null) {
            stage = Stage.Finished
        } else {
            cues.skippedTo(next)
            if (pausedAt == null) cues.intervalStarted()
        }
        publish()
    }

    /** Ends the session and saves it with what was rowed. */
    suspend fun end() {
        val template = template ?: return
        val engine = engine ?: return
        feed?.cancel(); feed = null
        cues.ended()
        val latest = last
        val session = Session(
            id = UUID.randomUUID(),
            startedAt = startedAt ?: Instant.now(),
            endedAt = Instant.now(),
            ergType = connectedErgType.value ?: template.ergType,
            totalSeconds = latest?.elapsedSeconds ?: 0.0,
            totalMeters = latest?.meters ?: 0.0,
        )
        val ratio = effort?.takeUnless { it.isNormal }?.ratio
        this.template = null; this.engine = null
        mutableState.value = LiveSessionState()
        mutableProgress.value = null
        saveEndedSession(session, realm(), template, engine.performedRuns, ratio, EndedSession(realm().environment))
    }

    private fun publish() {
        val engine = engine ?: return
        val step = engine.currentInterval
        val latest = pausedAt ?: last
        val seconds = (latest?.elapsedSeconds ?: 0.0) - offsetSeconds
        val meters = (latest?.meters ?: 0.0) - offsetMeters
        val left = when (val d = step?.duration) {
            null -> ""
            is Duration.Time -> clock(if (engine.state == IntervalEngine.State.Ready) d.seconds.toDouble() else d.seconds - (seconds - stepStart(engine).first))
            is Duration.Distance -> "${(d.meters - (if (engine.state == IntervalEngine.State.Ready) 0.0 else meters - stepStart(engine).second)).toInt().coerceAtLeast(0)} m"
        }
        mutableProgress.value = Progress(stage, step, left, pausedAt != null)
    }

    private fun clock(seconds: Double): String {
        val s = kotlin.math.ceil(seconds.coerceAtLeast(0.0)).toInt()
        return "%d:%02d".format(s / 60, s % 60)
    }

    companion object {
        /** The erg behind the PM5's machine type code: static rowers and slides, dynamic, SkiErg; null for others (bikes). */
        fun connectedErgType(latest: PM5DataStream.Latest?): ErgType? = when (latest?.ergMachineType) {
            null -> null
            DYNAMIC, LINKED_DYNAMIC -> ErgType.Dynamic
            in SKI_ERGS -> ErgType.Skierg
            in ROWERS -> ErgType.Rower
            else -> null
        }

        private const val DYNAMIC = 8
        private const val LINKED_DYNAMIC = 32
        private val ROWERS = 0..31
        private val SKI_ERGS = 128..143
    }
}
