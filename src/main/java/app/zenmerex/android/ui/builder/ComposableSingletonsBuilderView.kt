package app.zenmerex.android.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment

import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.LocalInk
import app.zenmerex.android.ui.shared.buttonLabelStyle

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trash

// Trash icon and "Delete workout" label, both in the danger colour.
internal val deleteWorkoutRow: @Composable () -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // The icon has no content description because the label beside it names the action. Its
        // size comes from a type size, so it stays in step with the text.
        AppIcon(
            imageVector = Lucide.Trash,
            contentDescription = null,
            tint = AppTheme.Palette.danger,
            style = AppTheme.Typography.subheadline,
        )
        // The colour is set directly, so it holds even when this row is shown without the ink
        // provider.
        AppText("Delete workout", style = buttonLabelStyle, color = AppTheme.Palette.danger)
    }
}

// Button content that provides the danger colour as ink for the delete row.
internal val dangerInkContent: @Composable RowScope.() -> Unit = {
    CompositionLocalProvider(
        LocalInk provides AppTheme.Palette.danger,
        content = deleteWorkoutRow,
    )
}
