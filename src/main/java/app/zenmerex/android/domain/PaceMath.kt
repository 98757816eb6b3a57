/*
 * Rounding and the text forms of times, paces and distances used by the labels and the spoken
 * cues.
 */
package app.zenmerex.android.domain

import java.util.Locale
import kotlin.math.floor

object Rounding {
    /** 2.5 → 3, −2.5 → −3. */
    fun halfAwayFromZeroToInt(x: Double): Int =
        if (x >= 0) floor(x + 0.5).toInt() else -floor(-x + 0.5).toInt()
}

object PaceMath {
    /** Seconds as "m:ss.t", e.g. 104.0 → "1:44.0". */
    fun formatTenths(seconds: Double): String {
        // Rounds to tenths first so that a carry lands in the seconds, e.g. 104.37 gives 1044
        // tenths and then "1:44.4".
        val tenths = Rounding.halfAwayFromZeroToInt(seconds * 10)
        return "%d:%02d.%d".format(Locale.ROOT, tenths / 600, tenths % 600 / 10, tenths % 10)
    }

    /** Whole seconds as "m:ss", e.g. 90 → "1:30". */
    fun clock(seconds: Int): String = "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
}

/** Phrases written for the voice. */
object SpeechFormat {
    fun distance(meters: Int, display: MetricDisplay = MetricDisplay.default): String =
        if (display == MetricDisplay.Kilometres && meters >= 1000) {
            // Two decimals with trailing zeros and the dot trimmed, e.g. 1500 gives "1.5" and 2000
            // gives "2"; below 1000, metres are spoken even in kilometre mode.
            val km = "%.2f".format(Locale.ROOT, meters / 1000.0).trimEnd('0').trimEnd('.')
            if (km == "1") "1 kilometre" else "$km kilometres"
        } else if (meters == 1) "1 metre" else "$meters metres"

    /** E.g. 90 → "1 minute 30 seconds", 120 → "2 minutes", 45 → "45 seconds". */
    fun duration(seconds: Int): String {
        fun unit(n: Int, name: String) = if (n == 1) "1 $name" else "$n ${name}s"
        val m = seconds / 60
        val s = seconds % 60
        return when {
            m == 0 -> unit(s, "second")
            s == 0 -> unit(m, "minute")
            else -> unit(m, "minute") + " " + unit(s, "second")
        }
    }
}
