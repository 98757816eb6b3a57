/*
 * Gathers the clubs list view's reusable pieces: a loading state, a spacer above the list header,
 * a row per pending ask, and the labels for the sign-in and join buttons. All are lambdas held in
 * vals and created once with the object. Only pendingAskRow takes an argument, the ask it draws.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.PendingAsk
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.buttonLabelStyle
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserRoundCheck

// Shared, capture-free composable lambdas used by the clubs list view.
object ClubsViewParts {
    internal val loading: @Composable () -> Unit = {
        LoadingState()
    }

    /**
     * The LazyItemScope receiver lets this go straight into a lazy list item. Its height comes
     * from PLAIN_LIST_HEADER_TOP.
     */
    internal val headerTopGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(PLAIN_LIST_HEADER_TOP))
    }

    /**
     * The PendingAsk arrives as a parameter rather than being captured, so one lambda instance
     * serves every ask. Each row gets the appSectionBody modifier.
     */
    internal val pendingAskRow: @Composable (PendingAsk) -> Unit = { ask ->
        PendingRow(ask = ask, modifier = Modifier.appSectionBody())
    }

    /**
     * signInLabel and joinLabel share one layout: an icon with a null content description, an xs
     * gap, then text in buttonLabelStyle.
     */
    internal val signInLabel: @Composable RowScope.() -> Unit = {
        AppIcon(
            imageVector = Lucide.UserRoundCheck,
            contentDescription = null,
            style = buttonLabelStyle
        )
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(text = "Sign in", style = buttonLabelStyle)
    }

    internal val joinLabel: @Composable RowScope.() -> Unit = {
        AppIcon(
            imageVector = Lucide.Link,
            contentDescription = null,
            style = buttonLabelStyle
        )
        Spacer(Modifier.width(AppTheme.Spacing.xs))
        AppText(
            text = "Join with a link or code",
            style = buttonLabelStyle
        )
    }
}
