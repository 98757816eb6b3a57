package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppMenuChipSize
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Sailboat

/**
 * Erg setting row: icon, title, detail line and an optional picker chip.
 */
@Composable
private fun ErgRow(
    current: ErgType?,
    detailLine: String,
    enabled: Boolean,
    showsChip: Boolean,
    onPick: (ErgChoice) -> Unit,
) {
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(icon = Lucide.Sailboat)
        // weight(1f) gives the text column all the leftover width, which pushes the chip to the
        // trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Erg", style = AppTheme.Typography.subheadline)
            AppText(detailLine, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        }
        // Without the chip the row is display-only, so enabled has no effect.
        if (showsChip) {
            // The chip works in ErgChoice values, not ErgType. The nullable current is mapped
            // through ErgChoice.of, and a pick reaches onPick as an ErgChoice.
            AppMenuChip(
                options = ErgChoice.entries,
                label = { it.label },
                selection = ErgChoice.of(current),
                onSelectionChange = onPick,
                title = "Erg",
                // Only the dynamic erg shows its label as a subtitle
                subtitle = if (current == ErgType.Dynamic) ErgType.Dynamic.label else null,
                size = AppMenuChipSize.Compact,
                enabled = enabled,
            )
        }
    }
}
