/*
 * Renders the inline editor for one workout step, with the number field and text field it is built
 * from. InlineStepEditor keeps no copy of the step: each control builds a changed copy of the
 * block it was given and passes it to onChange, and the editor shows whatever block it is handed
 * next. NumberField keeps the typed text locally and reports a parsed number on every keystroke;
 * the editor decides which numbers to take. The amount, withAmount and unitOf helpers let one
 * field serve both seconds for Time and meters for Distance.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.SegmentPair

import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.ArrowUp
import com.composables.icons.lucide.Lucide

// Button contents for moving a step up or down.
internal val arrowUpIcon: @Composable RowScope.() -> Unit = {
    AppIcon(Lucide.ArrowUp, null, style = AppTheme.Typography.footnote)
}

/**
 * This uses the same footnote size as the up arrow, so both buttons match. With no content
 * description, screen readers get no label from the icon.
 */
internal val arrowDownIcon: @Composable RowScope.() -> Unit = {
    AppIcon(Lucide.ArrowDown, null, style = AppTheme.Typography.footnote)
}

/** Edits one step in place: its role, work (a time or a distance), rest and repeats. */
@Composable
internal fun InlineStepEditor(block: Block, onChange: (Block) -> Unit, onRemove: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(AppTheme.Radius.md)).background(AppTheme.Palette.card)
            .padding(AppTheme.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
    ) {
        // Every SegmentRole entry is offered, labelled by roleLabel.
        SegmentPair(SegmentRole.entries, ::roleLabel, block.role, { onChange(block.copy(role = it)) }, contentDescription = "Role")
        // Picking the kind already shown does nothing; switching resets the amount to 500 m or 60
        // s instead of carrying the number across.
        val distance = block.work is Duration.Distance
        SegmentPair(
            listOf(false, true), { if (it) "Distance" else "Time" }, distance,
            { if (it != distance) onChange(block.copy(work = if (it) Duration.Distance(500) else Duration.Time(60))) },
            contentDescription = "Work kind",
        )
        // Empty or zero input is ignored, so the step keeps its last valid amount even while the
        // field shows blank.
        NumberField("Work", unitOf(block.work), block.work.amount) { v ->
            if (v != null && v > 0) onChange(block.copy(work = block.work.withAmount(v)))
        }
        // An empty or zero rest means none; a distance rest stays a distance.
        NumberField("Rest", unitOf(block.rest), block.rest?.amount) { v ->
            onChange(block.copy(rest = v?.takeIf { it > 0 }?.let { (block.rest ?: Duration.Time(0)).withAmount(it) }))
        }
        // Same rule as Work: a blank or zero count leaves the repeats unchanged.
        NumberField("Repeats", "×", block.repeats) { v -> if (v != null && v > 0) onChange(block.copy(repeats = v)) }
        // Removal is left to the caller, which also closes the editor.
        AppButton("Remove step", onClick = onRemove, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
    }
}

/**
 * The when covers every SegmentRole, so a new role fails to compile here until it gets a label;
 * the step list in BuilderView uses the same labels.
 */
internal fun roleLabel(role: SegmentRole): String = when (role) {
    SegmentRole.WarmUp -> "Warm-up"
    SegmentRole.Main -> "Main"
    SegmentRole.CoolDown -> "Cool-down"
}

/**
 * Reads seconds or meters as a plain Int, so one field can edit either kind.
 */
private val Duration.amount: Int
    get() = when (this) {
        is Duration.Time -> seconds
        is Duration.Distance -> meters
    }

/**
 * Keeps the kind and replaces only the number: Distance(500).withAmount(750) gives Distance(750).
 */
private fun Duration.withAmount(amount: Int): Duration = when (this) {
    is Duration.Time -> Duration.Time(amount)
    is Duration.Distance -> Duration.Distance(amount)
}

/**
 * A null rest reads as seconds, matching the Time(0) fallback the Rest field builds from.
 */
private fun unitOf(duration: Duration?): String = if (duration is Duration.Distance) "m" else "s"

/** A labelled whole-number field; it keeps what is typed and reports the number (null when empty or not a number). */
@Composable
private fun NumberField(label: String, unit: String, value: Int?, onValue: (Int?) -> Unit) {
    // Keyed on unit only, so the text is refilled from value just when the unit changes, such as
    // after switching Time to Distance shows "500"; otherwise what was typed stays, even when
    // value is left unchanged.
    var text by remember(unit) { mutableStateOf(value?.toString() ?: "") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        AppText(label, Modifier.weight(1f), style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
        // Non-digits are dropped, so "-5" becomes "5" and "1,000" becomes "1000"; toIntOrNull
        // gives null for empty text or a number beyond Int range, such as "9999999999".
        BuilderField(text, { typed -> text = typed.filter(Char::isDigit); onValue(text.toIntOrNull()) }, label,
            Modifier.width(AppTheme.Control.topListMeters + AppTheme.Spacing.xl), KeyboardType.Number)
        AppText(unit, style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary)
    }
}

/** A one-line text field in the app's type, named [label] for screen readers. */
@Composable
internal fun BuilderField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // BasicTextField draws no label, so the semantics description is what names the field for
    // screen readers.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.clip(RoundedCornerShape(AppTheme.Radius.sm)).background(AppTheme.Palette.dockBackground)
            .padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.xs)
            .semantics { contentDescription = label },
        textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        cursorBrush = SolidColor(AppTheme.Palette.accent),
    )
}
