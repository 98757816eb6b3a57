/*
 * Holds the fixed pieces of the club admin screens: a time-zone footnote, page titles for invites
 * and history, placeholders for empty and failed loads, and a loading spinner. Each piece is a
 * composable lambda stored in a val of this object. The object creates each lambda once, and every
 * caller gets that same instance. None of them takes parameters or reads outside state, so callers
 * can use them in any order and any number of times.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.Spinner
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.WifiOff

// Shared, capture-free composable lambdas used by the club admin "more" screens.
object ClubAdminMoreParts {
    /**
     * Footnote in the secondary color. Its sentence tells the user how the club's time zone
     * affects series days and displayed dates.
     */
    internal val timeZoneFootnote: @Composable () -> Unit = {
        AppText(
            text = "Series days are read in this zone, and every date the club shows is written in it. Changing it keeps each series on the same calendar day.",
            style = AppTheme.Typography.footnote,
            color = AppTheme.Palette.textSecondary
        )
    }

    internal val invitesTitle: @Composable () -> Unit = {
        AppText(
            text = "Invites",
            style = AppTheme.Typography.pageTitle
        )
    }

    /**
     * Like the other empty and error states in this object, it spans the full width and passes
     * fillsRegion = true to EmptyStateView.
     */
    internal val noInvites: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.Link,
            title = "No invites yet.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    internal val historyTitle: @Composable () -> Unit = {
        AppText(
            text = "History",
            style = AppTheme.Typography.pageTitle
        )
    }

    internal val noHistory: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.Clock,
            title = "Nothing yet.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    internal val pulseLoadFailed: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.WifiOff,
            title = "Couldn’t load the pulse.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    /**
     * The Box centers the spinner horizontally within the full width. The box only wraps the
     * spinner plus its top padding, so the spinner sits an xl gap below the top and is not
     * centered in the screen.
     */
    internal val loadingSpinner: @Composable () -> Unit = {
        Box(Modifier.fillMaxWidth().padding(top = AppTheme.Spacing.xl), Alignment.Center) {
            Spinner()
        }
    }
}
