/*
 * Shows an effort percentage with Easier and Harder buttons, plus the 5k pace that effort gives.
 * Each press reports a new ratio through onRatioChange; the caller stores it and passes it back as
 * ratio.
 */
package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.Rounding
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Minus
import com.composables.icons.lucide.Plus

/** The effort steps: one percent each, from 80 % to 120 % of the plan. */
private const val EFFORT_STEP = 0.01
private const val EFFORT_MIN = 0.80
private const val EFFORT_MAX = 1.20

/**
 * Easier / harder buttons around the effort in percent and the pace it gives: the 5k PB pace
 * ([pacePer500Seconds]) divided by [ratio].
 */
@Composable
fun EffortStepperRow(pacePer500Seconds: Double, ratio: Double, onRatioChange: (Double) -> Unit, modifier: Modifier = Modifier) {
    // The ratio is rounded to whole percent before stepping, so float drift cannot build up. For
    // example, 1.004 becomes 100, then 101, then 1.01. At 1.20, Harder computes 1.21, which is
    // clamped back to 1.20.
    fun step(by: Int) = onRatioChange(((Rounding.halfAwayFromZeroToInt(ratio * 100) + by) * EFFORT_STEP).coerceIn(EFFORT_MIN, EFFORT_MAX))
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        AppBarButton(Lucide.Minus, "Easier", { step(-1) })
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            AppText("Effort ${Rounding.halfAwayFromZeroToInt(ratio * 100)} %", style = AppTheme.Typography.headline)
            // A higher ratio means a shorter split: a 120 s pace at ratio 1.10 shows about 109.1
            // s.
            AppText(
                "5k pace ${PaceMath.formatTenths(pacePer500Seconds / ratio)} /500 m",
                style = AppTheme.Typography.caption.copy(fontWeight = FontWeight.Normal),
                color = AppTheme.Palette.textSecondary,
            )
        }
        AppBarButton(Lucide.Plus, "Harder", { step(1) })
    }
}
