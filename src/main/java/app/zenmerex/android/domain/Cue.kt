package app.zenmerex.android.domain

/** One spoken line: speaking [rate], whether it cuts in, how long other audio stays dimmed after it. */
class Cue(
    val text: String,
    val rate: Double = 1.0,
    val preempt: Boolean = false,
    holdDim: Double? = null,
    val haptic: Haptic = Haptic.None,
) {
    /** Seconds other audio stays ducked after this line; null for the voice's default. */
    val holdDimSeconds: Double? = holdDim

    enum class Haptic { None, Boundary, Finish }
}

/** Speech output for [IntervalCues]. */
interface CueVoice {
    fun say(cue: Cue)

    /** Wake the voice ahead of a cue; [bridgeToSeconds] keeps it awake until then. */
    fun prewarm(bridgeToSeconds: Double? = null)
}

/** Clock and timer for cues, in seconds. */
interface CueScheduler {
    fun now(): Double
    fun after(delaySeconds: Double, block: () -> Unit): Cancellable

    interface Cancellable {
        fun cancel()
    }
}
