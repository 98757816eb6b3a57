package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.EmptyStateView
import com.composables.icons.lucide.LayoutList
import com.composables.icons.lucide.Lucide

// Shared, capture-free composable lambdas used by the club workout admin view.
object `ComposableSingletons$ClubWorkoutAdminViewKt` {
    /**
     * Empty state for a club with no workouts, using the same list icon as the detail view.
     */
    internal val `lambda$77906547`: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.LayoutList,
            title = "No club workouts yet.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    /**
     * clubMenuRow gives this plain text the same layout as the menu rows around it. The secondary
     * colour marks it as a status, not a choice.
     */
    internal val `lambda$_2001540950`: @Composable () -> Unit = {
        AppText(
            text = "In no series.",
            modifier = Modifier.clubMenuRow(),
            style = AppTheme.Typography.subheadline,
            color = AppTheme.Palette.textSecondary
        )
    }
}
