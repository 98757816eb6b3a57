package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import kotlin.math.roundToInt

private const val STEP = 0.05

/** Effort in 5 % steps between 80 % and 120 %, with the pace it asks of a 500 m at [pacePer500]. */
@Composable
fun EffortStepperRow(pacePer500: Double, ratio: Double, onChange: (Double) -> Unit, modifier: Modifier = Modifier) {
    fun step(by: Int) = onChange(((ratio / STEP).roundToInt() + by) * STEP)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        AppButton("−", { step(-1) }, variant = ButtonVariant.Secondary, size = ButtonSize.Small, enabled = ratio > 0.8 + STEP / 2)
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            AppText("Effort ${EffortAdjustment(ratio).percent}%", style = AppTheme.Typography.subheadline)
            AppText("${PaceMath.formatTenths(pacePer500 / ratio)} /500m", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        }
        AppButton("+", { step(1) }, variant = ButtonVariant.Secondary, size = ButtonSize.Small, enabled = ratio < 1.2 - STEP / 2)
    }
}
