/*
 * Builds the app's shared Compose controls (text, icons, buttons, bar buttons, a toggle, tags,
 * chips, segmented controls and a menu chip) from AppTheme values. AppText and AppIcon sit
 * underneath the rest, and their default colour comes from LocalInk, so a container such as
 * AppButton provides an ink once and every label and icon inside it uses that ink. An Unspecified
 * colour falls back to the palette's primary text colour. The selection controls compare each
 * option with the current one by equality and report taps through callbacks. Only AppMenuChip
 * keeps local state, which is whether its menu is open.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.zenmerex.android.domain.BrandColour
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide

/** The label style of every button. */
val buttonLabelStyle: TextStyle = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)

/** Text in the app's type and ink. A [minScaleFactor] below 1 shrinks the text until it fits. */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AppTheme.Typography.body,
    color: Color = LocalInk.current,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
    minScaleFactor: Float = 1f,
) {
    // Keyed by text and style, so new text or a new style starts again at full size, while each
    // shrink step survives the recompositions in between.
    var scale by remember(text, style) { mutableFloatStateOf(1f) }
    // Shrinking works in steps: each layout that overflows while scale is above minScaleFactor
    // lowers scale by 0.05, and the state change lays the text out again at style.fontSize times
    // scale. With minScaleFactor 0.8, a long title tries 1, 0.95, 0.9 and 0.85, then stays at 0.8
    // even if it still overflows, ending in an ellipsis. At the default of 1 no step runs. While
    // scale is 1 the font size is left Unspecified, so the merge keeps the style's own size.
    BasicText(
        text = text,
        modifier = modifier,
        style = style.merge(
            color = color.takeOrElse { AppTheme.Palette.textPrimary },
            textAlign = textAlign ?: TextAlign.Unspecified,
            fontSize = if (scale == 1f) TextUnit.Unspecified else style.fontSize * scale,
        ),
        onTextLayout = { if (it.hasVisualOverflow && scale > minScaleFactor) scale = maxOf(minScaleFactor, scale - 0.05f) },
        overflow = TextOverflow.Ellipsis,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}

/** A line icon sized to a text style, in the ink; [bold] thickens its strokes. */
@Composable
fun AppIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalInk.current,
    style: TextStyle = AppTheme.Typography.body,
    bold: Boolean = false,
) {
    // The icon's side equals the style's font size converted through the density, so it follows
    // the user's font scale: 17.sp at a font scale of 1.3 gives about 22 dp.
    val size = with(LocalDensity.current) { style.fontSize.toDp() }
    // The thickened copy is built once per vector and cached; a plain icon is used as given.
    val vector = if (bold) remember(imageVector) { imageVector.bolder() } else imageVector
    // The tint replaces the vector's own colours, and an Unspecified tint falls back to the
    // primary text colour.
    Image(
        vector,
        contentDescription,
        modifier.size(size),
        colorFilter = ColorFilter.tint(tint.takeOrElse { AppTheme.Palette.textPrimary }),
    )
}

/**
 * Copies the vector with every path's stroke width multiplied by 1.4 (2 becomes 2.8), keeping the
 * name, size and viewport; fills and the other path attributes pass through unchanged.
 */
private fun ImageVector.bolder(): ImageVector {
    val builder = ImageVector.Builder(name, defaultWidth, defaultHeight, viewportWidth, viewportHeight)
    fun copy(group: VectorGroup) {
        // Paths inside nested groups are added straight to the new root through recursion; the
        // groups themselves and their attributes are not recreated.
        for (node in group) when (node) {
            is VectorPath -> builder.addPath(
                node.pathData, node.pathFillType, node.name, node.fill, node.fillAlpha, node.stroke, node.strokeAlpha,
                node.strokeLineWidth * 1.4f, node.strokeLineCap, node.strokeLineJoin, node.strokeLineMiter,
            )
            is VectorGroup -> copy(node)
        }
    }
    copy(root)
    return builder.build()
}

/**
 * Picks the fill and ink pair in AppButton.
 */
enum class ButtonVariant { Primary, Secondary, Ghost }

/**
 * Picks the minimum height and label size in AppButton, unless an explicit height is given.
 */
enum class ButtonSize { Small, Regular, Big }

/** A rounded button: a [title], or its own [content], in the variant's colours. */
@Composable
fun AppButton(
    title: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    size: ButtonSize = ButtonSize.Regular,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    height: Dp? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    val accent = AppTheme.Palette.accent
    // Primary fills with the accent and writes in onAccent, Secondary uses a 12% accent wash with
    // accent ink, and Ghost has no fill and accent ink.
    val (fill, ink) = when (variant) {
        ButtonVariant.Primary -> accent to AppTheme.Palette.onAccent
        ButtonVariant.Secondary -> accent.copy(alpha = 0.12f) to accent
        ButtonVariant.Ghost -> Color.Transparent to accent
    }
    // An explicit height wins over the size; it is a minimum, so taller content still grows the
    // button.
    val rowHeight = height ?: when (size) {
        ButtonSize.Small -> AppTheme.ControlHeight.sm
        ButtonSize.Regular -> AppTheme.ControlHeight.md
        ButtonSize.Big -> AppTheme.ControlHeight.lg
    }
    // Order matters here. Clip comes before background and clickable so the fill and the ripple
    // follow the rounded corners, and padding comes last so it insets the content but still counts
    // as touch area. The alpha sits after the background, so a disabled button fades its label and
    // content while the fill keeps full strength.
    Row(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = rowHeight)
            .clip(RoundedCornerShape(AppTheme.Radius.md))
            .background(fill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity)
            .padding(horizontal = if (size == ButtonSize.Small) AppTheme.Spacing.sm else AppTheme.Spacing.md),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Providing the ink here makes it the default colour of any AppText or AppIcon in the
        // title or in the content slot.
        CompositionLocalProvider(LocalInk provides ink) {
            // A title and content can both be given, and the title is laid out first.
            if (title != null) {
                // Small buttons keep the shared label style, but at 15 sp.
                AppText(title, style = if (size == ButtonSize.Small) buttonLabelStyle.copy(fontSize = 15.sp) else buttonLabelStyle)
            }
            content?.invoke(this@Row)
        }
    }
}

/** An icon button for a top bar. */
@Composable
fun AppBarButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // The box enforces the tap-size minimum around a smaller icon and carries the description
    // itself.
    Box(
        modifier = Modifier
            .sizeIn(minWidth = AppTheme.ControlHeight.tap, minHeight = AppTheme.ControlHeight.tap)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // The icon passes no description, so a screen reader announces the button once, from the
        // box.
        AppIcon(icon, null, tint = AppTheme.Palette.accent, style = AppTheme.Typography.title2)
    }
}

/** A stack page's top bar: back, an optional title, and trailing bar buttons. */
@Composable
fun AppBackButton(title: String, onBack: () -> Unit, trailingContent: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().background(AppTheme.Palette.background).padding(horizontal = AppTheme.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppBarButton(Lucide.ChevronLeft, "Back", onBack)
        // The weight gives the title all the width left by the two ends, on one line with an
        // ellipsis when it is too long.
        AppText(title, Modifier.weight(1f), style = AppTheme.Typography.headline, maxLines = 1, textAlign = TextAlign.Center)
        // Without trailing content, an empty box as wide as the back button's minimum keeps both
        // ends equal, so the centred title stays centred on the bar.
        if (trailingContent != null) trailingContent() else Box(Modifier.width(AppTheme.ControlHeight.tap))
    }
}

/** A menu that drops from the anchor it follows inside a Box. */
@Composable
fun AppDropdownMenu(expanded: Boolean, onDismissRequest: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Only sets the card colour; placement and dismissal are Material's, and the menu opens next
    // to its parent layout, so it must share a Box with its anchor.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        containerColor = AppTheme.Palette.card,
        content = content,
    )
}

/** A switch with its label content on the leading side. */
@Composable
fun AppToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    accentColor: Color = AppTheme.Palette.go,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The whole row, label included, toggles the value; it reports !checked and leaves storing it
    // to the caller.
    Row(
        modifier = modifier
            .clickable(enabled = enabled, role = Role.Switch) { onCheckedChange(!checked) }
            .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        val track = if (checked) accentColor else AppTheme.Palette.track
        // The track is ControlHeight.sm + micro tall with micro padding, which leaves an inner
        // height of sm − micro, exactly the thumb's diameter. The alignment slides the thumb to
        // the end when checked.
        Box(
            modifier = Modifier.size(AppTheme.ControlHeight.lg, AppTheme.ControlHeight.sm + AppTheme.Spacing.micro)
                .clip(CircleShape).background(track).padding(AppTheme.Spacing.micro),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(Modifier.size(AppTheme.ControlHeight.sm - AppTheme.Spacing.micro).clip(CircleShape).background(Color.White))
        }
    }
}

/**
 * Chooses an AppTag's colour: Strong and Neutral use text colours, and Club uses its own brand
 * colour text.
 */
sealed class TagKind {
    object Strong : TagKind()
    object Neutral : TagKind()
    /**
     * A colour that BrandColour.color cannot turn into a Color, null included, falls back to the
     * accent in AppTag.
     */
    data class Club(val colour: String?) : TagKind()
}

/**
 * Capsule draws a hairline border with padding; Inline draws only the coloured text.
 */
enum class TagStyle { Capsule, Inline }

/** A small label: a capsule, or [TagStyle.Inline] text in the tag's colour. */
@Composable
fun AppTag(text: String, kind: TagKind = TagKind.Neutral, style: TagStyle = TagStyle.Capsule) {
    val colour = when (kind) {
        TagKind.Strong -> AppTheme.Palette.textPrimary
        TagKind.Neutral -> AppTheme.Palette.textSecondary
        is TagKind.Club -> BrandColour.color(kind.colour) ?: AppTheme.Palette.accent
    }
    // Both tag styles share the semibold caption.
    val label = AppTheme.Typography.caption.copy(fontWeight = FontWeight.SemiBold)
    if (style == TagStyle.Inline) {
        AppText(text, style = label, color = colour)
    } else {
        // The border is drawn before the padding, so the capsule outline wraps the padded text.
        AppText(
            text,
            Modifier.border(AppTheme.Spacing.hairline, colour, CircleShape)
                .padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.micro),
            style = label,
            color = colour,
        )
    }
}

/** One chip per option, wrapping onto more lines where the row is narrow; the selected one is filled. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun <T> ChipPicker(options: List<T>, label: (T) -> String, selection: T, onSelect: (T) -> Unit) {
    // Both spacings are xs, so chips keep the same gap across a line and between wrapped lines.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
        for (option in options) {
            // Selection is by equality: if selection equals no option, no chip is filled, and
            // every option equal to it is filled.
            val on = option == selection
            // Clip comes before background and clickable so the fill and ripple are round, and
            // padding comes last so the whole pill is the touch target; the selected state is
            // exposed alongside the Tab role.
            AppText(
                label(option),
                Modifier.clip(CircleShape)
                    .background(if (on) AppTheme.Palette.accent else AppTheme.Palette.dockBackground)
                    .clickable(role = Role.Tab) { onSelect(option) }
                    .semantics { selected = on }
                    .padding(horizontal = AppTheme.Spacing.smPlus, vertical = AppTheme.Spacing.xs),
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = if (on) AppTheme.Palette.onAccent else AppTheme.Palette.textPrimary,
            )
        }
    }
}

/**
 * Mini uses caption text and Regular uses footnote text.
 */
enum class SegmentSize { Mini, Regular }

/** A segmented control of a few options. */
@Composable
fun <T> SegmentPair(
    options: List<T>,
    label: (T) -> String,
    selected: T,
    onSelect: (T) -> Unit,
    contentDescription: String,
    size: SegmentSize = SegmentSize.Regular,
) {
    val text = if (size == SegmentSize.Mini) AppTheme.Typography.caption else AppTheme.Typography.footnote
    // The row carries one description for the whole control, and each segment exposes its own
    // selected state.
    Row(
        Modifier.semantics { this.contentDescription = contentDescription }
            .clip(RoundedCornerShape(AppTheme.Radius.sm)).background(AppTheme.Palette.dockBackground).padding(AppTheme.Spacing.micro),
    ) {
        // Segments never wrap, and each is only as wide as its label.
        for (option in options) {
            val on = option == selected
            // The selected segment is lifted onto the card colour and set in semibold; the others
            // stay transparent on the dock background.
            AppText(
                label(option),
                Modifier.clip(RoundedCornerShape(AppTheme.Radius.sm))
                    .background(if (on) AppTheme.Palette.card else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(option) }
                    .semantics { this.selected = on }
                    .padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.micro),
                style = text.copy(fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal),
            )
        }
    }
}

/**
 * Compact uses footnote text and Regular uses subheadline text.
 */
enum class AppMenuChipSize { Compact, Regular }

/** A titled chip showing the current choice; tapping it opens the options in a menu. */
@Composable
fun <T> AppMenuChip(
    options: List<T>,
    label: (T) -> String,
    selection: T,
    onSelectionChange: (T) -> Unit,
    title: String,
    subtitle: String? = null,
    size: AppMenuChipSize = AppMenuChipSize.Regular,
    enabled: Boolean = true,
) {
    // Only whether the menu is open is kept here; the selection belongs to the caller.
    var open by remember { mutableStateOf(false) }
    val text = if (size == AppMenuChipSize.Compact) AppTheme.Typography.footnote else AppTheme.Typography.subheadline
    // The chip and the menu share this Box so that the menu drops from the chip.
    Box {
        // Tapping only opens the menu. While disabled the row ignores taps, and its content is
        // faded while its background, drawn before the alpha, is not.
        Row(
            modifier = Modifier.clip(CircleShape).background(AppTheme.Palette.dockBackground)
                .clickable(enabled = enabled, role = Role.DropdownList) { open = true }
                .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity)
                .padding(horizontal = AppTheme.Spacing.smPlus, vertical = AppTheme.Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(title, style = text, color = AppTheme.Palette.textSecondary)
            AppText(label(selection), style = text.copy(fontWeight = FontWeight.SemiBold))
            if (subtitle != null) AppText(subtitle, style = AppTheme.Typography.caption, color = AppTheme.Palette.textTertiary)
            AppIcon(Lucide.ChevronDown, null, tint = AppTheme.Palette.textSecondary, style = AppTheme.Typography.caption)
        }
        // Dismissing, by tapping outside or pressing back, closes the menu without changing the
        // selection.
        AppDropdownMenu(open, { open = false }) {
            for (option in options) {
                // A tap closes the menu before reporting the option, and reports it even when it
                // is already the selection; the current option is shown in semibold.
                AppText(
                    label(option),
                    Modifier.fillMaxWidth().clickable { open = false; onSelectionChange(option) }
                        .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
                    style = text.copy(fontWeight = if (option == selection) FontWeight.SemiBold else FontWeight.Normal),
                )
            }
        }
    }
}
