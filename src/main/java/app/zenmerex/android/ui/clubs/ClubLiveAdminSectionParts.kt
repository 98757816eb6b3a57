/*
 * Provides the label row for the live admin section's share button: a Share icon, an xs gap and
 * the word "Share", both drawn in buttonLabelStyle.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.buttonLabelStyle
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Share

// Shared, capture-free composable lambdas used by the live admin section.
object ClubLiveAdminSectionParts {
    /**
     * The RowScope receiver fits a row-based button content slot. The icon's content description
     * is null, so accessibility services announce only the "Share" text.
     */
    internal val shareButtonLabel: @Composable RowScope.() -> Unit = {
        AppIcon(
            imageVector = Lucide.Share,
            contentDescription = null,
            style = buttonLabelStyle
        )
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(text = "Share", style = buttonLabelStyle)
    }
}
