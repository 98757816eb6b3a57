/*
 * Holds the members view's three state placeholders: an empty list, a failed load and loading
 * rows. Each is a parameterless lambda held in a val and created once with the object.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.LoadingRows
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TriangleAlert
import com.composables.icons.lucide.Users

// Composable pieces of the club members view.
object ClubMembersViewParts {
    internal val noMembersToShow: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.Users,
            title = "No members to show.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    /**
     * Uses the TriangleAlert icon to set the failure apart from the Users icon of the empty state.
     */
    internal val membersLoadFailed: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.TriangleAlert,
            title = "Couldn't load the members.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    /**
     * Calls LoadingRows with its default row count, unlike ClubDetailViewParts, which asks for
     * two.
     */
    internal val loadingRows: @Composable () -> Unit = {
        LoadingRows()
    }
}
