/*
 * Provides the one empty-state placeholder of the series admin view. It shows a Layers icon with
 * "No series yet." across a full-width region.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.EmptyStateView
import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lucide

// Shared, capture-free composable lambdas used by the series admin view.
object ClubSeriesAdminViewParts {
    internal val noSeriesYet: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.Layers,
            title = "No series yet.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
