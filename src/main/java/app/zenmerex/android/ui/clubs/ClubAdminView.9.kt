package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubInvite
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserRoundCheck
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun PersonalInviteRow(invite: ClubInvite, schedule: ClubSchedule) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clubMenuRow(),
    ) {
        ClubMenuIconTile(icon = Lucide.UserRoundCheck)
        // Weight 1f gives this column the width left over after the icon tile and the link
        // actions, so a long URL wraps here instead of pushing the actions off the row.
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            AppText("Personal invite", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            ClubLinkText(invite.url)
            // The day is computed in the club schedule's zone, not the device's, so it can differ
            // by one day from the viewer's local date.
            AppText(
                "One person, once. Expires ${inviteExpiryDay(invite.expiresAt, schedule)}.",
                style = AppTheme.Typography.caption2,
                color = AppTheme.Palette.textSecondary,
            )
        }
        LinkActions(invite.url, "invite link")
    }
}

// Formats the invite's expiry as a calendar day in the club schedule's time zone.
fun inviteExpiryDay(at: Instant, schedule: ClubSchedule): String =
    DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US).withZone(schedule.zone).format(at)
