package app.zenmerex.android.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Radio

/** A live event open on a workout: where to watch it and what it is called. */
data class LiveEventLinks(val watchUrl: String, val title: String?) {
    companion object {
        /** Null when nothing is live. */
        fun of(events: LiveEvents?): LiveEventLinks? = events?.let { LiveEventLinks(it.watchUrl, it.title) }
    }
}

/** "Live now" with the event's title and a Watch button that hands the watch link on. */
@Composable
fun LiveEventRow(links: LiveEventLinks, onWatch: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(Lucide.Radio, null, tint = AppTheme.Palette.danger, style = AppTheme.Typography.subheadline)
        Column(Modifier.weight(1f)) {
            AppText("Live now", style = AppTheme.Typography.subheadline, color = AppTheme.Palette.danger)
            links.title?.let { AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary) }
        }
        AppButton("Watch", { onWatch(links.watchUrl) }, variant = ButtonVariant.Secondary, size = ButtonSize.Small)
    }
}
