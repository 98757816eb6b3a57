package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import app.zenmerex.android.ui.shared.menuPageHead
import com.composables.icons.lucide.CircleSlash
import com.composables.icons.lucide.Lucide
import java.util.UUID

// Builds the colour section of the club admin list: a page head, a grid of swatches
// split into rows of eight, and the custom and "no colour" rows.
private fun ClubColourSection(
    shown: String?,
    clubName: String,
    shownPalette: List<String>,
    runner: AdminRunner,
    client: SyncClient,
    clubId: UUID,
    onChanged: (String) -> Unit,
    chosen: MutableState<String?>,
    custom: MutableState<String?>,
    lazyColumn: LazyListScope,
) {
    // Keys in one lazy list must be unique. Compose fails on duplicates, so every row here has its
    // own key.
    lazyColumn.menuPageHead(key = "head") {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                clubName,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.inkMuted,
            )
            AppText("Club colour", style = AppTheme.Typography.pageTitle)
        }
    }

    // Swatches in rows of eight; a short last row is padded with empty cells.
    lazyColumn.menuHeader("Swatches", eyebrow = shown, key = "band-swatches")
    lazyColumn.bandedRow(key = "swatches", divider = true) {
        Column(
            modifier = Modifier.clubMenuRow(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            for (chunk in shownPalette.chunked(8)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (hex in chunk) {
                        // Hex strings are compared case-insensitively, so "#a1b2c3" still marks
                        // "#A1B2C3" as selected.
                        val selected = shown?.uppercase() == hex.uppercase()
                        // Swatches are disabled while the runner is busy, as is the "no colour"
                        // row.
                        Swatch(
                            hex = hex,
                            selected = selected,
                            enabled = !runner.busy,
                            modifier = Modifier.weight(1f),
                            onClick = { clubColourSwatchClick(hex, client, runner, onChanged, clubId, chosen, custom) },
                        )
                    }
                    // Each filler takes the same weight as a swatch, so a short last row keeps its
                    // cells as wide as those in full rows. For 19 colours the rows hold 8, 8 and
                    // 3, and the last row gets 5 empty boxes.
                    repeat(8 - chunk.size) { Box(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }

    lazyColumn.menuHeader("A colour of its own", key = "band-own")
    lazyColumn.bandedRow(key = "custom", divider = true) {
        clubColourCustomRow(client, runner, clubId, onChanged, custom, chosen)
    }

    // The "no colour" escape hatch.
    lazyColumn.bandedRow(key = "none") {
        // Clearing is offered only when a colour is set and no admin action is running.
        val enabledNone = !runner.busy && shown != null
        ClubSettingRow(title = "No colour", icon = Lucide.CircleSlash, accessory = ClubRowAccessory.None,
            enabled = enabledNone, onClick = {
                clubColourNoneClick(client, runner, onChanged, clubId, chosen, custom)
            })
    }
}
