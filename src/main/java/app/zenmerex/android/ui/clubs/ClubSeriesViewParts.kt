package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.BoardRow
import app.zenmerex.android.ui.shared.AppTheme

// Composable pieces of the series view.
object ClubSeriesViewParts {
    // Washes the current user's own board row.
    internal val ownRowWash: @Composable BoxScope.(BoardRow) -> Unit = { row ->
        if (row.isMe) Spacer(
            Modifier.fillMaxSize().background(
                AppTheme.Palette.bandLime.copy(alpha = AppTheme.Control.meWash)
            )
        )
    }
}
