/*
 * Provides the paste button label for the join club sheet: a clipboard icon followed by the word
 * "Paste".
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.buttonLabelStyle
import com.composables.icons.lucide.ClipboardPaste
import com.composables.icons.lucide.Lucide

// Shared, capture-free composable lambdas used by the join club sheet.
object JoinClubSheetParts {
    /**
     * The icon uses the footnote style while the text uses buttonLabelStyle. The gap is micro
     * spacing rather than the xs used by the other button labels in this package, so this label
     * sits tighter.
     */
    internal val pasteLabel: @Composable RowScope.() -> Unit = {
        AppIcon(
            imageVector = Lucide.ClipboardPaste,
            contentDescription = null,
            style = AppTheme.Typography.footnote
        )
        Spacer(Modifier.width(AppTheme.Spacing.micro))
        AppText(text = "Paste", style = buttonLabelStyle)
    }
}
