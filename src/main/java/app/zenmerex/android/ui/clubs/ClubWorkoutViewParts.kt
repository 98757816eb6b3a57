/*
 * Builds the label for the button that opens the race board: a trophy icon, the text, and a
 * trailing up-right arrow. The pieces are separated by xs spacers.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.buttonLabelStyle
import com.composables.icons.lucide.ArrowUpRight
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trophy

// Composable pieces of the club workout view.
object ClubWorkoutViewParts {
    /**
     * Both icons have null content descriptions, so only the text is announced. The trophy and the
     * text share buttonLabelStyle. The trailing arrow instead uses the caption style made bold, so
     * it draws at caption size rather than button-label size.
     */
    internal val raceBoardButtonLabel: @Composable RowScope.() -> Unit = {
        AppIcon(
            imageVector = Lucide.Trophy,
            contentDescription = null,
            style = buttonLabelStyle
        )
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(text = "See the race board", style = buttonLabelStyle)
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppIcon(
            imageVector = Lucide.ArrowUpRight,
            contentDescription = null,
            style = AppTheme.Typography.caption.copy(
                fontWeight = FontWeight.Bold
            )
        )
    }
}
