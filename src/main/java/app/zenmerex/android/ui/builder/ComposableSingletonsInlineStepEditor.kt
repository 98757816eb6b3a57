package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme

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
