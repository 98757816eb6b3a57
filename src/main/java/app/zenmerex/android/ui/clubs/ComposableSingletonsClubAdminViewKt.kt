package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.EmptyStateView
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Lucide

// Shared, capture-free composable lambdas used by the club admin view.
object `ComposableSingletons$ClubAdminViewKt` {
    /**
     * As a LazyItemScope lambda this is its own list item, adding a Spacing.lg gap between
     * neighbouring items.
     */
    internal val `lambda$1685445024`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }

    internal val `lambda$_1310251964`: @Composable () -> Unit = {
        AppText(
            text = "Requests to join",
            style = AppTheme.Typography.pageTitle
        )
    }

    /**
     * Empty state for join requests. It fills the region at full width so an empty queue still
     * takes the list's space.
     */
    internal val `lambda$358735369`: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.Clock,
            title = "Nobody is waiting.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
