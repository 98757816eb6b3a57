/*
 * Renders a list of club figures as one rounded, bordered panel with equal-width cells, drawing a
 * hairline divider before every cell after the first so dividers only sit between neighbours.
 * ClubFigureStrip builds the container, light-mode shadow and the single spoken description, while
 * Cell lays out one figure as a styled value with optional tail above an uppercased label.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppTheme.Palette
import app.zenmerex.android.ui.shared.AppTheme.Spacing
import app.zenmerex.android.ui.shared.LocalIsDark
import app.zenmerex.android.ui.shared.iosShadow

/** The "strip" treatment: hairline, [AppTheme.Radius.panel] rounded strip, figures separated by
 *  hairline dividers. Content-sized ([IntrinsicSize.Min]) so the dividers span the tallest cell. */
@Composable
fun ClubFigureStrip(figures: List<ClubFigure>, modifier: Modifier = Modifier) {
    val isDark = LocalIsDark.current
    // One shape is shared by the shadow, clip and border so all three follow the same rounded
    // outline.
    val shape = AppTheme.Shape.continuous(AppTheme.Radius.panel)
    // The shadow comes before clip so it is not cut off, and the border comes after background so
    // it draws on top of the fill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .then(if (isDark) Modifier else Modifier.iosShadow(
                color = Palette.ink.copy(alpha = AppTheme.Elevation.surfaceOpacity),
                radius = AppTheme.Elevation.surfaceRadius,
                offsetY = AppTheme.Elevation.surfaceY,
                shape = shape,
            ))
            .clip(shape)
            .background(Palette.surface)
            .border(Spacing.hairline, Palette.containerBorder, shape)
            .clearAndSetSemantics {
                // Children's semantics are cleared and replaced by one string: value, tail (empty
                // when null), a space and label, with figures joined by ", ". For example, value
                // "12", tail "%" and label "Growth" read "12% Growth". An empty list gives an
                // empty description.
                contentDescription = figures.joinToString(", ") {
                    it.value + (it.tail ?: "") + " " + it.label
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        figures.forEachIndexed { index, figure ->
            if (index > 0) {
                // The divider fills the row height, which IntrinsicSize.Min sets to the tallest
                // cell's minimum height.
                Box(
                    Modifier
                        .width(Spacing.hairline)
                        .fillMaxHeight()
                        .background(Palette.hairline),
                )
            }
            Cell(figure, Modifier.weight(1f))
        }
    }
}

@Composable
private fun Cell(figure: ClubFigure, modifier: Modifier) {
    // Phrase figures use the headline style rather than title2.
    val valueSize = if (figure.phrase) AppTheme.Typography.headline else AppTheme.Typography.title2
    // Tabular figures give every digit the same width.
    val valueStyle = valueSize.copy(fontWeight = FontWeight.ExtraBold, fontFeatureSettings = "tnum")
    val tailStyle = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold)
    // A null ink falls back to the primary text colour.
    val valueInk = figure.ink ?: Palette.textPrimary
    val tailInk = Palette.textTertiary
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(horizontal = Spacing.md, vertical = Spacing.smPlus),
        verticalArrangement = Arrangement.spacedBy(Spacing.micro),
        horizontalAlignment = Alignment.Start,
    ) {
        // The tail is appended in the same text as the value, so it follows the value on its line
        // in subheadline semibold tertiary ink.
        BasicText(
            text = buildAnnotatedString {
                withStyle(valueStyle.toSpanStyle().copy(color = valueInk)) { append(figure.value) }
                figure.tail?.let {
                    withStyle(tailStyle.toSpanStyle().copy(color = tailInk)) { append(it) }
                }
            },
            style = valueStyle.copy(color = valueInk),
        )
        // Only the displayed label is uppercased; the spoken description keeps the label's
        // original casing.
        AppText(
            text = figure.label.uppercase(),
            color = Palette.textSecondary,
            style = AppTheme.Typography.capsLabel,
        )
    }
}
