/*
 * Supplies the club detail view's fixed pieces: an empty state for shared workouts, a two-row
 * loading placeholder, two action glyphs and a caption for the week's sessions. Each is a lambda
 * held in a val, so it is created once with the object and the same instance is handed out on
 * every use.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.ActionGlyph
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.LoadingRows
import com.composables.icons.lucide.CopyPlus
import com.composables.icons.lucide.LayoutList
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus

// Composable pieces of the club detail view.
object ClubDetailViewParts {
    internal val noSharedWorkouts: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.LayoutList,
            title = "No shared workouts yet.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    /**
     * Passes rows = 2 explicitly. The members view's placeholder instead relies on the default
     * count of LoadingRows.
     */
    internal val twoLoadingRows: @Composable () -> Unit = {
        LoadingRows(rows = 2)
    }

    /**
     * plusGlyph and copyPlusGlyph differ only in the icon they pass to ActionGlyph.
     */
    internal val plusGlyph: @Composable () -> Unit = {
        ActionGlyph(icon = Lucide.Plus)
    }

    internal val copyPlusGlyph: @Composable () -> Unit = {
        ActionGlyph(icon = Lucide.CopyPlus)
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. It is
     * padded md horizontally and xs vertically.
     */
    internal val weekSessionsCaption: @Composable LazyItemScope.() -> Unit = {
        AppText(
            text = "All sessions each member rowed this week.",
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = AppTheme.Spacing.md,
                vertical = AppTheme.Spacing.xs
            ),
            style = AppTheme.Typography.caption,
            color = AppTheme.Palette.textSecondary
        )
    }
}
