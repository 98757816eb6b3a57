/*
 * Draws one leaderboard row with the rank, name, result and detail line, plus an optional gap bar
 * under it. When a positive 5k time is given, the entry's average power is shown as a share of the
 * power that 5k pace holds.
 */
package app.zenmerex.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.ui.clubs.ClubSchedule
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import kotlin.math.pow
import kotlin.math.roundToInt

/** Watts held over a 500 m split of [seconds] (Concept2's formula). */
private fun watts(seconds: Double): Double = 2.80 / (seconds / 500.0).pow(3)

/** One board row: rank, name, result and day; your own row is washed. With your 5k, the entry's power as a share of yours. */
@Composable
fun LeaderRowView(
    entry: LeaderEntry,
    pb5kSeconds: Int? = null,
    gap: LeaderGap? = null,
    schedule: ClubSchedule = ClubSchedule.of(null),
    modifier: Modifier = Modifier,
) {
    // A 5k is ten 500 m splits, so the PB divided by 10 is the average split. For example, 1200 s
    // gives a 120 s split, and 2.80 / 0.24³ ≈ 202.5 W. A zero, negative or missing PB yields null.
    val yours = pb5kSeconds?.takeIf { it > 0 }?.let { watts(it / 10.0) }
    // For example, 243 W against 202.5 W gives 120. The share is null when either side is missing.
    val share = entry.averageWatts?.let { w -> yours?.let { (w / it * 100).roundToInt() } }
    // Missing parts drop out before joining, so if none are present the result is "" and the
    // caption line is skipped.
    val detail = listOfNotNull(
        entry.averageWatts?.let { "$it W" },
        share?.let { "$it% of your 5k power" },
        entry.achievedAt?.let { schedule.day(it) },
    ).joinToString(" · ")
    Column(
        modifier.fillMaxWidth()
            .background(if (entry.isMe) AppTheme.Palette.accent.copy(alpha = AppTheme.Control.meWash) else Color.Transparent)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The fixed width keeps names aligned whatever the rank's digit count.
            AppText("${entry.rank}", Modifier.width(AppTheme.Control.clubPlaceColumn), style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
            Column(Modifier.weight(1f)) {
                AppText(entry.username, style = AppTheme.Typography.subheadline.copy(fontWeight = if (entry.isMe) FontWeight.SemiBold else FontWeight.Normal), maxLines = 1)
                if (detail.isNotEmpty()) AppText(detail, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
            Column(horizontalAlignment = Alignment.End) {
                // "tnum" selects tabular figures, so results line up digit by digit across rows.
                AppText(entry.valueStr, style = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum", fontWeight = FontWeight.SemiBold))
                gap?.text?.let { AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textTertiary) }
            }
        }
        gap?.let {
            Box(Modifier.fillMaxWidth().height(AppTheme.Spacing.micro).clip(CircleShape).background(AppTheme.Palette.track)) {
                // Out-of-range fractions are clamped: 1.4 fills the whole track and -0.2 shows no
                // fill.
                Box(Modifier.fillMaxWidth(it.fraction.toFloat().coerceIn(0f, 1f)).height(AppTheme.Spacing.micro).clip(CircleShape).background(it.tint))
            }
        }
    }
}
