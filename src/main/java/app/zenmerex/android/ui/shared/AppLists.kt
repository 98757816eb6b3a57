/*
 * Provides the list-side building blocks: surface modifiers, LazyListScope extensions that emit
 * banded rows and captions, standalone rows and states, an adaptive row-or-column layout and a
 * blurred shadow. A band is not one container. Each banded item draws its own card fill through
 * BandCell, inset by the same md as appListBand, so consecutive items read as one card. A first
 * flag adds the band's top padding and suppresses the divider above that row. Captions go through
 * HeaderLine, inset by twice md so that they line up with padded row text.
 */
package app.zenmerex.android.ui.shared

import android.graphics.BlurMaskFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zenmerex.android.domain.BrandColour
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus

/** A "#RRGGBB" brand colour as a Compose colour; null when the text is no such colour. */
fun BrandColour.color(hex: String?): Color? = rgb(hex)?.let { Color(it) }

/** A banded lazy list: the grouped background behind its bands. */
@Composable
fun Modifier.appBandedList(): Modifier = fillMaxSize().background(AppTheme.Palette.background)

/** A screen's ground colour. */
@Composable
fun Modifier.appGround(): Modifier = background(AppTheme.Palette.background)

/** The inset of a section's content. */
fun Modifier.appSectionBody(): Modifier = padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm)

/** A band of rows on a card, inset from the screen edges. */
@Composable
fun Modifier.appListBand(): Modifier = fillMaxWidth()
    .padding(horizontal = AppTheme.Spacing.md)
    .clip(RoundedCornerShape(AppTheme.Radius.md))
    .background(AppTheme.Palette.card)

/**
 * Only horizontal padding; the vertical edges are left untouched.
 */
fun Modifier.appInset(inset: Dp): Modifier = padding(horizontal = inset)

/**
 * Shared by the band-row extensions. The padding is applied before the background, so the fill is
 * inset md from each screen edge.
 */
@Composable
private fun BandCell(first: Boolean, divider: Boolean, fill: Boolean, padded: Boolean, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .padding(start = AppTheme.Spacing.md, end = AppTheme.Spacing.md, top = if (first) AppTheme.Spacing.sm else 0.dp)
            .background(if (fill) AppTheme.Palette.card else Color.Transparent),
    ) {
        // The hairline sits above the content, inset md at the start; the first row of a band
        // never gets one, whatever divider says.
        if (divider && !first) HairlineDivider(Modifier.padding(start = AppTheme.Spacing.md))
        // Unpadded cells leave the content to pad itself, and padded ones use the section inset.
        Box(if (padded) Modifier.fillMaxWidth().appSectionBody() else Modifier.fillMaxWidth()) { content() }
    }
}

/** One row of a band; [first] opens the band, [divider] draws the hairline above the row. */
fun LazyListScope.bandedRow(
    key: String,
    first: Boolean = false,
    divider: Boolean = true,
    content: @Composable LazyItemScope.() -> Unit,
) {
    // Always filled and unpadded, with a divider above by default.
    item(key = key) { BandCell(first, divider, fill = true, padded = false) { content() } }
}

/** A row that pads its own content; [zebra] lays it on the band's card. */
fun LazyListScope.bandedPlainRow(
    key: String,
    first: Boolean = false,
    divider: Boolean = false,
    zebra: Boolean = true,
    padded: Boolean = true,
    content: @Composable LazyItemScope.() -> Unit,
) {
    // With zebra false the cell stays transparent on the ground; here the divider is off and
    // padding is on by default.
    item(key = key) { BandCell(first, divider, fill = zebra, padded = padded) { content() } }
}

/** One band row per item, [divider] between them. */
fun <T> LazyListScope.bandedRows(
    items: List<T>,
    key: ((T) -> Any)? = null,
    divider: @Composable () -> Unit = { HairlineDivider(Modifier.padding(start = AppTheme.Spacing.md)) },
    first: Boolean = false,
    content: @Composable LazyItemScope.(T) -> Unit,
) {
    // The caller's key is adapted to itemsIndexed's (index, item) form and ignores the index; with
    // no key, the lazy list keys items by position. Only the first item can open the band, so for
    // [a, b, c] with first true, a gets the top padding and b and c each get a divider above.
    itemsIndexed(items, key = key?.let { k -> { _: Int, item: T -> k(item) } }) { index, item ->
        BandCell(first && index == 0, divider = false, fill = true, padded = false) {
            // The divider is drawn inside the content rather than by BandCell, so a custom divider
            // composable can replace the hairline.
            if (index > 0) divider()
            content(item)
        }
    }
}

/**
 * The 2 × md side inset equals the band's md inset plus the section body's md, which aligns the
 * caption with row text.
 */
@Composable
private fun HeaderLine(title: String, detail: String?, eyebrow: String? = null) {
    Column(
        Modifier.fillMaxWidth().padding(
            start = AppTheme.Spacing.md * 2, end = AppTheme.Spacing.md * 2,
            top = AppTheme.Spacing.lg, bottom = AppTheme.Spacing.xs,
        ),
    ) {
        if (eyebrow != null) AppText(eyebrow, style = AppTheme.Typography.caption2, color = AppTheme.Palette.textTertiary)
        Row(verticalAlignment = Alignment.Bottom) {
            // The title is uppercased with Kotlin's locale-independent rules and takes the free
            // width, while the detail is bottom-aligned at the end.
            AppText(title.uppercase(), Modifier.weight(1f), style = AppTheme.Typography.capsLabel, color = AppTheme.Palette.textSecondary)
            if (detail != null) AppText(detail, style = AppTheme.Typography.caption, color = AppTheme.Palette.textTertiary)
        }
    }
}

/** A band's caption: its title and a trailing detail. */
fun LazyListScope.bandHeader(title: String, detail: String? = null, key: String) {
    item(key = key) { HeaderLine(title, detail) }
}

/** A menu band's caption, with an optional eyebrow line above. */
fun LazyListScope.menuHeader(title: String, trailing: String? = null, eyebrow: String? = null, key: String) {
    // The same header line as bandHeader, with an eyebrow line added.
    item(key = key) { HeaderLine(title, trailing, eyebrow) }
}

/** The head of a menu page, on the ground above its bands. */
fun LazyListScope.menuPageHead(key: String, content: @Composable LazyItemScope.() -> Unit) {
    item(key = key) {
        // Inset like the captions, so the head lines up with band text.
        Box(Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md * 2, vertical = AppTheme.Spacing.sm)) { content() }
    }
}

/** A section's caption outside lazy lists: a label, an optional meta text or trailing content. */
@Composable
fun SectionBand(
    label: String,
    meta: String? = null,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Inset only md, unlike the lazy-list captions' 2 × md.
    Row(
        modifier.fillMaxWidth().padding(start = AppTheme.Spacing.md, end = AppTheme.Spacing.md, top = AppTheme.Spacing.lg, bottom = AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(label.uppercase(), Modifier.weight(1f), style = AppTheme.Typography.capsLabel, color = AppTheme.Palette.textSecondary)
        if (meta != null) AppText(meta, style = AppTheme.Typography.caption, color = AppTheme.Palette.textTertiary)
        // Meta text and trailing content can both appear, meta first.
        trailing?.invoke()
    }
}

@Composable
fun HairlineDivider(modifier: Modifier = Modifier, color: Color = AppTheme.Palette.separator) {
    // A full-width bar one hairline tall; a padding in the modifier narrows it from the start.
    Box(modifier.fillMaxWidth().height(AppTheme.Spacing.hairline).background(color))
}

/**
 * The start inset is md + ControlHeight.sm + sm, the same as SettingRow's body padding, icon disc
 * and spacing, so the line starts under the title text.
 */
@Composable
fun MenuDivider() = HairlineDivider(Modifier.padding(start = AppTheme.Spacing.md + AppTheme.ControlHeight.sm + AppTheme.Spacing.sm))

/**
 * Picks the trailing element of a SettingRow.
 */
sealed class SettingAccessory {
    object Chevron : SettingAccessory()
    // Shown as a number badge in the danger colour.
    data class Count(val count: Int) : SettingAccessory()
    object External : SettingAccessory()
}

/** A menu row: icon, title, optional subtitle and value, and its accessory. */
@Composable
fun SettingRow(
    title: String,
    icon: ImageVector,
    value: String? = null,
    subtitle: String? = null,
    accessory: SettingAccessory = SettingAccessory.Chevron,
    onClick: () -> Unit,
) {
    // Clickable comes before appSectionBody, so the whole row, padding included, is the tap and
    // ripple area; the height is a minimum, so a subtitle can grow the row.
    Row(
        Modifier.fillMaxWidth().heightIn(min = AppTheme.Control.actionRowHeight)
            .clickable(role = Role.Button, onClick = onClick).appSectionBody(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The disc is decorative and hidden from screen readers, and the title carries the
        // meaning.
        IconDisc(icon, AppTheme.Palette.accent, AppTheme.ControlHeight.sm, AppTheme.Typography.footnote, decorative = true)
        // The weight pushes the value and the accessory to the end.
        Column(Modifier.weight(1f)) {
            AppText(title)
            if (subtitle != null) AppText(subtitle, style = AppTheme.Typography.footnote, color = AppTheme.Palette.textSecondary)
        }
        if (value != null) AppText(value, color = AppTheme.Palette.textSecondary)
        // Exhaustive over the three accessories, so a new accessory must be added here.
        when (accessory) {
            is SettingAccessory.Count -> NumberBadge(accessory.count, AppTheme.Palette.danger)
            SettingAccessory.External -> AppIcon(Lucide.ExternalLink, null, tint = AppTheme.Palette.textTertiary, style = AppTheme.Typography.footnote)
            SettingAccessory.Chevron -> NavigationChevron()
        }
    }
}

/** An icon, a title and an optional description, centred; for empty or failed states. */
@Composable
fun EmptyStateView(
    icon: ImageVector,
    title: String,
    description: String? = null,
    forList: Boolean = false,
    fillsRegion: Boolean = false,
    dashedFrame: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The frame colour is read during composition and captured by the draw lambda.
    val frame = AppTheme.Palette.separator
    // With fillsRegion the view takes the full height with xl vertical padding, and the centred
    // arrangement then places the content in the middle of the region.
    Column(
        modifier
            .then(if (fillsRegion) Modifier.fillMaxHeight().padding(vertical = AppTheme.Spacing.xl) else Modifier)
            .then(
                if (dashedFrame) Modifier.drawBehind {
                    // The dashed frame is drawn behind the padded area: a 1 dp stroke of 6 dp
                    // dashes and 4 dp gaps, rounded by Radius.md.
                    drawRoundRect(
                        frame, cornerRadius = CornerRadius(AppTheme.Radius.md.toPx()),
                        style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
                    )
                } else Modifier,
            )
            .padding(if (forList) AppTheme.Spacing.sm else AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // forList shrinks the icon and the padding for use inside a list.
        AppIcon(icon, null, tint = AppTheme.Palette.textTertiary, style = if (forList) AppTheme.Typography.title2 else AppTheme.Typography.largeTitle)
        AppText(title, style = AppTheme.Typography.headline, color = AppTheme.Palette.textSecondary, textAlign = TextAlign.Center)
        if (description != null) {
            AppText(description, style = AppTheme.Typography.footnote, color = AppTheme.Palette.textTertiary, textAlign = TextAlign.Center)
        }
    }
}

/** Grey placeholder rows that hold a section's shape while it loads. */
@Composable
fun LoadingRows(rows: Int = 3) {
    // rows is the number of placeholders; 0 leaves only the padded, empty column.
    Column(Modifier.fillMaxWidth().appSectionBody(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.smPlus)) {
        repeat(rows) { i ->
            Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(AppTheme.ControlHeight.sm).clip(CircleShape).background(AppTheme.Palette.track))
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
                    // The top bar spans 70% of the width left beside the disc on even rows and 55%
                    // on odd rows, so rows 0, 1 and 2 read 70, 55, 70.
                    Box(Modifier.fillMaxWidth(if (i % 2 == 0) 0.7f else 0.55f).height(AppTheme.Spacing.smPlus).clip(CircleShape).background(AppTheme.Palette.track))
                    // The lower bar is 40% wide, in the lighter wash.
                    Box(Modifier.fillMaxWidth(0.4f).height(AppTheme.Spacing.sm).clip(CircleShape).background(AppTheme.Palette.hairlineWash))
                }
            }
        }
    }
}

@Composable
fun Spinner() {
    CircularProgressIndicator(Modifier.size(AppTheme.Spacing.lg), color = AppTheme.Palette.textSecondary, strokeWidth = AppTheme.Spacing.micro)
}

@Composable
fun NavigationChevron() {
    // The bold variant multiplies the chevron's stroke width by 1.4.
    AppIcon(Lucide.ChevronRight, null, tint = AppTheme.Palette.textTertiary, style = AppTheme.Typography.footnote, bold = true)
}

/** An action's icon on an accent wash. */
@Composable
fun ActionGlyph(icon: ImageVector) {
    // A rounded square the size of a small control, on an accent wash whose alpha comes from
    // Control.onboardingGlyphWash.
    Box(
        Modifier.size(AppTheme.ControlHeight.sm).clip(RoundedCornerShape(AppTheme.Radius.sm))
            .background(AppTheme.Palette.accent.copy(alpha = AppTheme.Control.onboardingGlyphWash)),
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, null, tint = AppTheme.Palette.accent, style = AppTheme.Typography.footnote, bold = true) }
}

/** A "+ title" row that inserts something into the list above it. */
@Composable
fun AppInsertionRow(title: String, modifier: Modifier = Modifier) {
    // The row has no click handling of its own. A caller passes clickable in modifier, where it
    // lands outside the padding, so the whole row responds.
    Row(
        modifier.heightIn(min = AppTheme.Control.actionRowHeight).appSectionBody(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ActionGlyph(Lucide.Plus)
        AppText(title, color = AppTheme.Palette.accent)
    }
}

/** The scope of [AdaptiveStack]: [flexible] takes the room its siblings leave. */
interface AdaptiveStackScope {
    /**
     * Inside a row this is weight(1f); inside a column it fills the width.
     */
    fun Modifier.flexible(): Modifier
}

/** A row that becomes a column when it is narrower than [adaptiveStackBreak]. */
@Composable
fun AdaptiveStack(spacing: Dp, modifier: Modifier = Modifier, content: @Composable AdaptiveStackScope.() -> Unit) {
    BoxWithConstraints(modifier) {
        // At or above 280 dp of maximum width the children sit in a row, and below it in a column:
        // 320 dp gives a row and 240 dp a column. An unbounded width counts as wide.
        if (maxWidth >= adaptiveStackBreak) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.CenterVertically) {
                // The row's scope is wrapped so that flexible can call weight, which only RowScope
                // offers.
                RowStackScope(this).content()
            }
        } else {
            // The column scope holds no state, so one object serves every column.
            Column(verticalArrangement = Arrangement.spacedBy(spacing)) { ColumnStackScope.content() }
        }
    }
}

private val adaptiveStackBreak: Dp = 280.dp

private class RowStackScope(private val row: RowScope) : AdaptiveStackScope {
    override fun Modifier.flexible(): Modifier = with(row) { weight(1f) }
}

private object ColumnStackScope : AdaptiveStackScope {
    override fun Modifier.flexible(): Modifier = fillMaxWidth()
}

/** A soft shadow of [shape], blurred by [radius] and dropped by [offsetY]. */
fun Modifier.iosShadow(color: Color, radius: Dp, offsetY: Dp, shape: Shape): Modifier = drawBehind {
    // The outline is rebuilt on each draw from the current size and layout direction, so it
    // follows the shape.
    val outline = shape.createOutline(size, layoutDirection, this)
    drawIntoCanvas { canvas ->
        val paint = Paint()
        // The blur needs the platform paint's mask filter; a zero radius draws a sharp copy of the
        // shape.
        paint.asFrameworkPaint().apply {
            this.color = color.toArgb()
            if (radius > 0.dp) maskFilter = BlurMaskFilter(radius.toPx(), BlurMaskFilter.Blur.NORMAL)
        }
        // Save and restore confine the downward shift to the shadow, so later drawing is not
        // moved.
        canvas.save()
        canvas.translate(0f, offsetY.toPx())
        // Drawn behind the content and not clipped, the blur can spread outside the bounds unless
        // a parent clips it.
        canvas.drawOutline(outline, paint)
        canvas.restore()
    }
}
