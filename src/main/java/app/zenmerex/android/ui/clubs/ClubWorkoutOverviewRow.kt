/*
 * Draws one club workout as a tappable list row. A ClubOverview says what to show beside the
 * workout's plan. FactText colours each fact by its tone, and the row picks one of the grand prix
 * line or the interval bar. The row's detail text is shown ahead of its other facts. Completion
 * and the trailing fact sit at the end, followed by an optional remove button and a chevron.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.estimateLabel
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IntervalBarView
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.WorkoutTitleLine
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.color
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.CircleMinus

/** What a club workout row says beside its plan: status facts, completion, position and lines. */
data class ClubOverview(
    val facts: List<Fact> = emptyList(),
    val trailing: Fact? = null,
    val completion: String? = null,
    val annotation: String? = null,
    val grandPrixLine: String? = null,
    val detail: String? = null,
    val belowBar: Fact? = null,
    val position: Int? = null,
    val upcoming: Boolean = false,
) {
    /**
     * With no tone given, a fact is shown muted.
     */
    data class Fact(val label: String, val tone: Tone = Tone.Muted)

    enum class Tone { Done, Soon, Current, Muted }
}

@Composable
private fun FactText(fact: ClubOverview.Fact) {
    // Only Done is drawn semibold. Each tone maps to one palette colour.
    AppText(
        fact.label,
        style = AppTheme.Typography.caption.copy(fontWeight = if (fact.tone == ClubOverview.Tone.Done) FontWeight.SemiBold else FontWeight.Normal),
        color = when (fact.tone) {
            ClubOverview.Tone.Done -> AppTheme.Palette.success
            ClubOverview.Tone.Soon -> AppTheme.Palette.warning
            ClubOverview.Tone.Current -> AppTheme.Palette.accent
            ClubOverview.Tone.Muted -> AppTheme.Palette.textTertiary
        },
    )
}

/**
 * A club workout in a list: position, title and length, the plan's bar (or the grand prix line),
 * the overview's facts, and completion on the trailing side. A highlighted row carries the club
 * colour along its leading edge; an upcoming one is dimmed.
 */
@Composable
fun ClubWorkoutOverviewRow(
    template: WorkoutTemplate,
    overview: ClubOverview,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    pb5kSeconds: Int? = null,
    highlighted: Boolean = false,
    onOpen: () -> Unit,
    onRemove: (() -> Unit)? = null,
    removeDescription: String? = null,
) {
    // The accent colour is used when the club colour is null or BrandColour.color gives no colour
    // for it.
    val brand = BrandColour.color(clubColour) ?: AppTheme.Palette.accent
    // The minimum intrinsic height lets the leading strip fill the row's full height. An upcoming
    // row is drawn at the disabled opacity plus 0.2.
    Row(
        modifier.fillMaxWidth().height(IntrinsicSize.Min).clickable(role = Role.Button, onClick = onOpen)
            .alpha(if (overview.upcoming) AppTheme.Control.disabledOpacity + 0.2f else 1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The strip is always laid out and only changes colour, so highlighting never shifts the
        // content sideways.
        Box(Modifier.width(AppTheme.Spacing.xs).fillMaxHeight().background(if (highlighted) brand else AppTheme.Palette.card))
        Row(
            Modifier.weight(1f).appSectionBody(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The place number gets a fixed-width column, so titles line up across rows with
            // different positions.
            overview.position?.let {
                AppText("$it", Modifier.width(AppTheme.Control.clubPlaceColumn), style = AppTheme.Typography.headline, color = brand)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
                WorkoutTitleLine(template.title, template.estimateLabel(pb5kSeconds))
                val line = overview.grandPrixLine
                // A grand prix line takes the place of the interval bar. A template with no blocks
                // shows neither.
                if (line != null) {
                    AppText(line, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.ink)
                } else if (template.blocks.isNotEmpty()) {
                    IntervalBarView(template, pb5kSeconds)
                }
                overview.belowBar?.let { FactText(it) }
                // The detail text becomes a muted fact placed first. For example, detail "Pairs"
                // with two facts gives three facts in one row.
                val facts = listOfNotNull(overview.detail?.let { ClubOverview.Fact(it) }) + overview.facts
                if (facts.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) { facts.forEach { FactText(it) } }
                }
                // The annotation is skipped when it is the same text as the grand prix line, so
                // that text doesn't appear twice.
                overview.annotation?.takeIf { it != line }?.let {
                    AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                }
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
                overview.completion?.let {
                    AppText(it, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = brand)
                }
                overview.trailing?.let { FactText(it) }
            }
            // The remove button appears only when onRemove is given. Its description is "Remove"
            // when none is passed.
            if (onRemove != null) AppBarButton(Lucide.CircleMinus, removeDescription ?: "Remove", onRemove)
            NavigationChevron()
        }
    }
}
