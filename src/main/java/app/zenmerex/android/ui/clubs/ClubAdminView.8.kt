package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Link
import com.composables.icons.lucide.Lucide

// Club link row of the club admin screen: a menu icon, the link text with an
// optional code line, and the link actions.
@Composable
private fun ClubLinkRow(link: String?, code: String?) {
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(Lucide.Link)
        // weight(1f) gives this column the leftover width, keeping the actions at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText("Club link", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            link?.let { ClubLinkText(it) }
            // A null code omits this line entirely rather than showing an empty "Code".
            code?.let {
                AppText("Code $it", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
        // Link actions appear only when a link exists, so a club with only a code shows no
        // actions.
        link?.let { LinkActions(it, "club link") }
    }
}
