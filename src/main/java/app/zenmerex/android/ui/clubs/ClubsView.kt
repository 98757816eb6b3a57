/*
 * Renders the clubs tab as one banded lazy list. It starts with a top gap and a "Your clubs" band
 * whose rows each open a club on tap. A "Waiting" band holds the join asks that have no answer
 * yet, and a last row offers sign-in or join. The spinner replaces the list only when the user is
 * signed in and clubs is still null. When signed out, a null clubs list is shown as an empty band,
 * so the sign-in button stays reachable.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.PendingAsk
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ClubPicture
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.Spinner
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow

/** The gap above the first header of a plain list. */
val PLAIN_LIST_HEADER_TOP: Dp = AppTheme.Spacing.lg

@Composable
fun LoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Spinner() }
}

/** A club you asked to join that has not answered yet. */
@Composable
fun PendingRow(ask: PendingAsk, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        AppText(ask.clubName, style = AppTheme.Typography.subheadline)
        AppText("Asked to join · waiting for an admin", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
    }
}

/** The clubs tab: your clubs, the asks still waiting, and ways in; null [clubs] while they load. */
@Composable
fun ClubsView(
    clubs: List<ClubSummary>?,
    pending: List<PendingAsk>,
    signedIn: Boolean,
    onOpen: (ClubSummary) -> Unit,
    onJoin: () -> Unit,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Signed out, clubs can stay null forever, so the spinner is limited to the signed-in case;
    // the early return hands back the Unit of the loading lambda.
    if (signedIn && clubs == null) return ClubsViewParts.loading()
    LazyColumn(modifier.appBandedList()) {
        item("top", content = ClubsViewParts.headerTopGap)
        // When clubs is null (signed out), the count passed is null rather than "0".
        bandHeader("Your clubs", clubs?.size?.toString(), "band-clubs")
        // Keys are built from club ids, and LazyColumn rejects duplicate keys, so each id must
        // appear once; first marks only index 0 as the band's opening row.
        clubs.orEmpty().forEachIndexed { i, club ->
            bandedRow("club-${club.id}", first = i == 0) {
                Row(
                    Modifier.clickable(role = Role.Button) { onOpen(club) }.clubMenuRow(),
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ClubPicture(club.id, club.name, club.brandColour, club.hasImage, imageVersion = club.imageVersion)
                    Column(Modifier.weight(1f)) {
                        AppText(club.name, style = AppTheme.Typography.subheadline)
                        // Singular only for exactly one: 1 gives "1 member", 0 gives "0 members",
                        // 12 gives "12 members".
                        AppText("${club.memberCount} member${if (club.memberCount == 1) "" else "s"}", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                    }
                    NavigationChevron()
                }
            }
        }
        // The header shows only when there are asks; the rows below are keyed by clubId, so one
        // ask per club is expected.
        if (pending.isNotEmpty()) bandHeader("Waiting", pending.size.toString(), "band-pending")
        pending.forEachIndexed { i, ask ->
            bandedPlainRow("ask-${ask.clubId}", first = i == 0, padded = false) { ClubsViewParts.pendingAskRow(ask) }
        }
        bandedPlainRow("ways-in", zebra = false) {
            Column(Modifier.appSectionBody(), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
                // Signed out shows only the primary sign-in button; signed in shows only the
                // secondary join button.
                if (!signedIn) AppButton(onClick = onSignIn, fullWidth = true, content = ClubsViewParts.signInLabel)
                else AppButton(onClick = onJoin, variant = ButtonVariant.Secondary, fullWidth = true, content = ClubsViewParts.joinLabel)
            }
        }
    }
}
