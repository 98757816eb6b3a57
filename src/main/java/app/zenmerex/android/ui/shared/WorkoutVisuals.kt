/*
 * Draws a workout template for Compose screens. Each block's target is placed in an effort band
 * and coloured, then shown as a proportional interval bar, a three-mark time scale and a per-block
 * table. The file also provides a title line, an attempts list and small band-coloured slabs and
 * badges. Block.band and barPieces do the shared work: barPieces expands each block's repeats into
 * work and rest pieces timed by Duration.seconds. IntervalBarView and BarTimeScale each rebuild
 * that list from the same template and PB, so the bar and its scale cover the same length.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.WorkoutAttempt
import com.composables.icons.lucide.History
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TriangleAlert
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The colour of an effort band, easy (cool) to all-out (red). */
@Composable
@ReadOnlyComposable
internal fun bandColour(band: IntensityBand): Color = when (band) {
    IntensityBand.Recovery -> Color(0xFF64D2FF)
    IntensityBand.Endurance -> AppTheme.Palette.go
    IntensityBand.Steady -> AppTheme.Palette.bandLime
    IntensityBand.Threshold -> Color(0xFFFFCC00)
    IntensityBand.Hard -> AppTheme.Palette.bandOrange
    IntensityBand.Sprint -> AppTheme.Palette.bandRed
    // Hatched maps to the plain track colour here. IntervalBarView and BandSlabValue draw it with
    // HatchedFill instead, while the plan table's dot and the ramp use this flat colour.
    IntensityBand.Unplaceable, IntensityBand.Hatched -> AppTheme.Palette.track
}

/**
 * The band of a block's target against the 5k PB pace: the further under the PB pace, the harder.
 * No target is Unplaceable; a PB-relative target with no PB known is Hatched.
 */
internal fun Block.band(pb5kSeconds: Int?): IntensityBand {
    // A block with no target cannot be placed at all.
    val target = target ?: return IntensityBand.Unplaceable
    // The PB covers 5000 m, which is ten 500 m splits, so dividing by 10 gives the PB pace in
    // seconds per 500 m. For example, 1200 s becomes 120.0. A PB of zero or less counts as
    // unknown.
    val pb = pb5kSeconds?.takeIf { it > 0 }?.div(10.0)
    // The offset is in seconds per 500 m slower than PB pace. A stored pbOffset is used as is;
    // otherwise an absolute pace is compared with the PB pace. The fallback runs when there is no
    // pbOffset and either no pace or no usable PB. No pace gives Hatched; a pace with no PB gives
    // Unplaceable, since it has nothing to compare with.
    val offset = target.pbOffset ?: target.pace?.let { pace -> pb?.let { pace - it } }
        ?: return if (target.pace == null) IntensityBand.Hatched else IntensityBand.Unplaceable
    // The bounds are inclusive from the top. With a PB pace of 120, a target of 125 gives an
    // offset of 5, which is Threshold. A target of 113 gives -7, which is Sprint. An offset of
    // exactly 20 is Recovery.
    return when {
        offset >= 20 -> IntensityBand.Recovery
        offset >= 12 -> IntensityBand.Endurance
        offset >= 6 -> IntensityBand.Steady
        offset >= 0 -> IntensityBand.Threshold
        offset >= -6 -> IntensityBand.Hard
        else -> IntensityBand.Sprint
    }
}

/** Seconds a step takes: its time, or its distance at [pace] (s/500 m; 2:00 when unknown). */
private fun Duration.seconds(pace: Double?): Double = when (this) {
    is Duration.Time -> seconds.toDouble()
    is Duration.Distance -> meters / 500.0 * (pace ?: 120.0)
}

/** One stretch of a bar: its length in seconds and its band, null for rest. */
private class BarPiece(val seconds: Double, val band: IntensityBand?)

/**
 * Returns one piece per work step and per rest step, in plan order. Rest follows every repeat,
 * including the last, so the bar and the time scale both count a trailing rest.
 */
private fun WorkoutTemplate.barPieces(pb5kSeconds: Int?): List<BarPiece> = buildList {
    for (block in blocks) {
        // This pace times the distance steps. It is the target resolved against the PB, or else
        // the PB pace; if both are missing, Duration.seconds falls back to 120 s per 500 m.
        val pace = block.target?.pace(pb5kSeconds) ?: pb5kSeconds?.takeIf { it > 0 }?.div(10.0)
        // Repeats below 1 are raised to 1, so a block with zero or negative repeats still appears
        // once.
        repeat(block.repeats.coerceAtLeast(1)) {
            // For example, 3 × 500 m at 120 s/500 m with 1:00 rest gives six pieces: 120, 60, 120,
            // 60, 120, 60. That totals 540 s.
            add(BarPiece(block.work.seconds(pace), block.band(pb5kSeconds)))
            block.rest?.let { add(BarPiece(it.seconds(pace), null)) }
        }
    }
}

@Composable
private fun HatchedFill(modifier: Modifier) {
    // The stripe colour is read during composition because the drawBehind lambda runs outside it.
    val stripe = AppTheme.Palette.inkFaint
    Box(
        modifier.background(AppTheme.Palette.track).drawBehind {
            // Lines are one half-height apart, and each is a third of that gap thick.
            val step = size.height / 2
            // Starting one height left of the box lets the first stripe, which leans right as it
            // rises, still cover the left edge.
            var x = -size.height
            // Each stripe runs from the bottom at x to the top at x + height. The last stripes
            // overrun the right edge, so callers clip the modifier they pass in.
            while (x < size.width) {
                drawLine(stripe, Offset(x, size.height), Offset(x + size.height, 0f), strokeWidth = step / 3)
                x += step
            }
        },
    )
}

/** The plan as one proportional bar: work in its band colour, rest as a low grey step. */
@Composable
fun IntervalBarView(template: WorkoutTemplate, pb5kSeconds: Int?) {
    // Zero-length pieces are dropped because Modifier.weight accepts only values above zero.
    val pieces = template.barPieces(pb5kSeconds).filter { it.seconds > 0 }
    // Bottom alignment lets the short rest pieces sit at the base of the channel as a low step.
    Row(
        Modifier.fillMaxWidth().height(AppTheme.Bar.height)
            .clip(RoundedCornerShape(AppTheme.Bar.channelRadius)).background(AppTheme.Palette.dockBackground)
            .padding(AppTheme.Bar.inset),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Bar.gap),
        verticalAlignment = Alignment.Bottom,
    ) {
        for (piece in pieces) {
            // Width follows seconds. With pieces of 120 s and 60 s, the first takes two thirds of
            // the space left after the gaps.
            val cell = Modifier.weight(piece.seconds.toFloat()).clip(RoundedCornerShape(AppTheme.Bar.segmentRadius))
            when (piece.band) {
                // A null band marks a rest piece.
                null -> Box(cell.fillMaxHeight(0.35f).background(AppTheme.Palette.track))
                IntensityBand.Hatched -> HatchedFill(cell.fillMaxHeight())
                else -> Box(cell.fillMaxHeight().background(bandColour(piece.band)))
            }
        }
    }
}

/** The bar's time scale: start, middle and end of the plan. */
@Composable
fun BarTimeScale(template: WorkoutTemplate, pb5kSeconds: Int?) {
    // The sum is taken before zero-length pieces are filtered out, but they add nothing to it.
    // toInt drops any fraction. A total of 540 gives marks at 0, 270 and 540; a total of 541 gives
    // 0, 270 and 541.
    val total = template.barPieces(pb5kSeconds).sumOf { it.seconds }.toInt()
    Row(Modifier.fillMaxWidth()) {
        for ((i, mark) in listOf(0, total / 2, total).withIndex()) {
            // The weighted spacers before the second and third labels push them to the middle and
            // the end.
            if (i > 0) Spacer(Modifier.weight(1f))
            AppText(PaceMath.clock(mark), style = AppTheme.Typography.caption2, color = AppTheme.Palette.textTertiary)
        }
    }
}

/** The plan as a table: repeats, work, target pace and rest, one block a row. */
@Composable
fun WorkoutPlanTable(template: WorkoutTemplate, pb5kSeconds: Int?) {
    // The "tnum" font feature gives every digit the same width, so paces and distances line up
    // from row to row.
    val cell = AppTheme.Typography.subheadline.copy(fontFeatureSettings = "tnum")
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        for (block in template.blocks) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(AppTheme.Spacing.sm).clip(CircleShape).background(bandColour(block.band(pb5kSeconds))))
                // The repeat count shows only above 1. A single block still gets an empty cell so
                // that the weighted columns stay aligned.
                AppText(if (block.repeats > 1) "${block.repeats} ×" else "", Modifier.weight(0.6f), style = cell, color = AppTheme.Palette.textSecondary)
                AppText(block.work.label, Modifier.weight(1f), style = cell.copy(fontWeight = FontWeight.SemiBold))
                // A dash is shown when the block has no target or its pace cannot be resolved
                // against the PB.
                AppText(block.target?.pace(pb5kSeconds)?.let(PaceMath::formatTenths) ?: "—", Modifier.weight(1f), style = cell)
                AppText(block.rest?.let { "${it.label} rest" } ?: "", Modifier.weight(1.2f), style = cell, color = AppTheme.Palette.textSecondary)
            }
        }
    }
}

/** A workout's title with its expected length beside it. */
@Composable
fun WorkoutTitleLine(title: String, estimate: String?) {
    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.Bottom) {
        // With fill = false the title takes no more width than it needs, but it can shrink to
        // leave room for the estimate.
        AppText(title, Modifier.weight(1f, fill = false), style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Bold))
        if (estimate != null) AppText(estimate, style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary, maxLines = 1)
    }
}

/** The rower's own attempts at a club workout, as loaded. */
sealed class AttemptsState {
    object Loading : AttemptsState()
    /**
     * A Loaded state with an empty list is shown as "No attempts yet", not as a failure.
     */
    data class Loaded(val attempts: List<WorkoutAttempt>) : AttemptsState()
    object Failed : AttemptsState()
}

/**
 * The English locale fixes the month abbreviations whatever the device language. The formatter is
 * immutable, so one shared instance is enough.
 */
private val attemptDay = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

/** "Your attempts": loading rows, a failure, nothing yet, or one row per attempt (newest as given). */
@Composable
fun YourAttemptsSection(state: AttemptsState) {
    // The count appears beside the label only when attempts have loaded and there is at least one.
    SectionBand(label = "Your attempts", meta = (state as? AttemptsState.Loaded)?.attempts?.size?.takeIf { it > 0 }?.toString())
    Column(Modifier.fillMaxWidth().appSectionBody(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        when (state) {
            AttemptsState.Loading -> LoadingRows(rows = 2)
            AttemptsState.Failed -> EmptyStateView(Lucide.TriangleAlert, "Couldn't load your attempts.", forList = true, modifier = Modifier.fillMaxWidth())
            is AttemptsState.Loaded -> if (state.attempts.isEmpty()) {
                EmptyStateView(Lucide.History, "No attempts yet.", "Row it and your results show here.", forList = true, modifier = Modifier.fillMaxWidth())
            } else {
                // Rows follow the list's own order; nothing here sorts them.
                for (attempt in state.attempts) {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                        AppText(attempt.valueStr, style = AppTheme.Typography.body.copy(fontFeatureSettings = "tnum", fontWeight = FontWeight.SemiBold))
                        if (attempt.isPb) AppTag("PB", kind = TagKind.Strong)
                        Spacer(Modifier.weight(1f))
                        // The day is taken in the device's current zone, so an attempt near
                        // midnight can show a different day on a device set to another zone.
                        val day = attempt.rowedAt?.atZone(ZoneId.systemDefault())?.let(attemptDay::format)
                        // The erg type and the day are joined with a middle dot. When both are
                        // missing, no caption is drawn.
                        listOfNotNull(attempt.ergType?.label, day).takeIf { it.isNotEmpty() }?.let {
                            AppText(it.joinToString(" · "), style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                        }
                    }
                }
            }
        }
    }
}

/** The bands side by side, rising from easy to all-out. */
@Composable
fun IntensityRampView(modifier: Modifier, height: Dp, cornerRadius: Dp) {
    val ramp = IntensityBand.colourRamp
    Row(
        modifier.fillMaxWidth().height(height),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Bar.gap * 2),
        verticalAlignment = Alignment.Bottom,
    ) {
        // With n bands, bar i is (i + 1)/n of the full height. The first is 1/n and the last fills
        // the row, which produces the rising ramp.
        ramp.forEachIndexed { i, band ->
            Box(Modifier.weight(1f).fillMaxHeight((i + 1f) / ramp.size).clip(RoundedCornerShape(cornerRadius)).background(bandColour(band)))
        }
    }
}

/** A count ("5×") on an ink slab. */
@Composable
fun BandSlabCount(text: String) {
    AppText(
        text,
        Modifier.clip(RoundedCornerShape(AppTheme.Radius.sm)).background(AppTheme.Palette.ink)
            .padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.micro),
        style = AppTheme.Typography.metricLabel,
        color = AppTheme.Palette.background,
    )
}

/** How often a step repeats, as an outlined number. */
@Composable
fun RepeatBadge(count: Int) = NumberBadge(count, AppTheme.Palette.textSecondary, style = NumberBadgeStyle.Outline)

/** A value on a slab of its band's colour; Hatched is striped. */
@Composable
fun BandSlabValue(text: String, band: IntensityBand, style: TextStyle) {
    val shape = RoundedCornerShape(AppTheme.Radius.sm)
    Box(contentAlignment = Alignment.Center) {
        // matchParentSize backgrounds do not affect the Box's size, so the slab takes the size of
        // the padded text.
        if (band == IntensityBand.Hatched) HatchedFill(Modifier.matchParentSize().clip(shape))
        else Box(Modifier.matchParentSize().clip(shape).background(bandColour(band)))
        // Unplaceable and Hatched sit on the track colour or stripes and use the primary text
        // colour. Every other band uses a fixed dark colour over its band colour.
        AppText(
            text,
            Modifier.padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.micro),
            style = style.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            color = if (band == IntensityBand.Unplaceable || band == IntensityBand.Hatched) AppTheme.Palette.textPrimary else Color(0xE6000000),
        )
    }
}
