/*
 * Holds ready-made composable lambdas that draw shared controls with fixed labels, counts and
 * selections, and click handlers that do nothing. Each field is a value rather than a function, so
 * callers pass it straight into a content slot. Plain-content fields can go anywhere, while
 * ColumnScope fields run only inside a Column, which stacks their items.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.composables.icons.lucide.Ellipsis
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.UserPlus
import com.composables.icons.lucide.Users

object ControlSamples {
    /**
     * The onClick lambda is empty, so tapping this button changes nothing; the same holds for
     * every control here.
     */
    val moreButton: @Composable () -> Unit = {
        AppBarButton(
            icon = Lucide.Ellipsis,
            contentDescription = "More",
            onClick = { },
        )
    }

    val addButton: @Composable () -> Unit = {
        AppBarButton(
            icon = Lucide.Plus,
            contentDescription = "Add",
            onClick = { },
        )
    }

    /**
     * label matches only the exact string "SkiErg"; every other option, including any added
     * later, is labelled "RowErg · 1".
     */
    val sportChips: @Composable () -> Unit = {
        AppMenuChip(
            options = listOf("SkiErg", "RowErg"),
            label = { if (it == "SkiErg") "SkiErg · 73" else "RowErg · 1" },
            selection = "SkiErg",
            onSelectionChange = { },
            title = "Erg",
        )
    }

    /**
     * MenuDivider sits only between neighbouring rows, so the three rows get two dividers and none
     * at either end.
     */
    val menuSection: @Composable ColumnScope.() -> Unit = {
        SettingRow(
            title = "Requests to join",
            icon = Lucide.UserPlus,
            accessory = SettingAccessory.Count(2),
            onClick = { },
        )
        MenuDivider()
        SettingRow(
            title = "Members",
            icon = Lucide.Users,
            value = "8",
            onClick = { },
        )
        MenuDivider()
        SettingRow(
            title = "Open admin on the web",
            subtitle = "Name, invites, every series setting",
            icon = Lucide.Globe,
            accessory = SettingAccessory.External,
            onClick = { },
        )
    }

    /**
     * Only the third sample gets Modifier.repeatBracketEnd(); the first two use the default
     * modifier.
     */
    val repeatBracketSamples: @Composable ColumnScope.() -> Unit = {
        BracketSample(label = "work · 4:00")
        BracketSample(label = "rest · 1:00")
        BracketSample(
            label = "work · 2:00",
            modifier = Modifier.repeatBracketEnd(),
        )
    }

    /**
     * Uses the same icon, content description and empty click handler as moreButton.
     */
    val moreButtonCopy: @Composable () -> Unit = {
        AppBarButton(
            icon = Lucide.Ellipsis,
            contentDescription = "More",
            onClick = { },
        )
    }
}
