/*
 * Draws a number centered in a box of the given size, either as a tint-filled circle with white
 * text or as a tinted ring with secondary-colored text. One style check picks both the disc and
 * the text color, so the two always stay paired.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Small circular badge showing a number. */
@Composable
fun NumberBadge(
    number: Int,
    tint: Color,
    modifier: Modifier = Modifier,
    style: NumberBadgeStyle = NumberBadgeStyle.Filled,
    size: Dp = AppTheme.Control.numberBadge,
) {
    val filled = style == NumberBadgeStyle.Filled
    // Compose the disc modifiers that make the badge visually distinct.
    val disc = if (filled) {
        Modifier
            .clip(CircleShape)
            .background(tint)
    } else {
        // Outline ring drawn with the tint at half its alpha.
        val ringFill = tint.copy(alpha = 0.5f * tint.alpha)
        // An opaque tint thus draws the ring at alpha 0.5, and this branch adds no clip.
        Modifier.border(AppTheme.Control.numberBadgeRing, ringFill, CircleShape)
    }
    // Caller modifiers apply first, then the size, then the disc, so the clip, fill or ring covers
    // exactly that size.
    Box(
        modifier = modifier.size(size).then(disc),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text = number.toString(),
            style = AppTheme.Typography.metricLabel,
            color = if (filled) Color.White else AppTheme.Palette.textSecondary,
        )
    }
}
