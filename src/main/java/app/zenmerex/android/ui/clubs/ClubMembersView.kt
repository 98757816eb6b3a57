/*
 * Shows a club's roster as a banded lazy list and, for admins, gives each other member's row a
 * dropdown to promote, demote or remove them. ClubMembersView picks the roster either from a
 * detail it fetched itself or from the list passed in. It renders one MemberRow per member and
 * sends each menu choice through a shared admin runner, which calls the sync client and then
 * refetches the detail and calls onChanged. The runner's busy flag goes to every row and disables
 * the menu triggers while it is set.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubMember
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppTag
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IconDisc
import app.zenmerex.android.ui.shared.TagKind
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.appSectionBody
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow

import com.composables.icons.lucide.CircleEllipsis
import com.composables.icons.lucide.Crown
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.User

import java.util.UUID

/**
 * A null members list means no roster is available yet; loaded then decides between the failure
 * and loading texts.
 */
@Composable
fun ClubMembersView(
    clubId: UUID,
    clubName: String,
    members: List<ClubMember>?,
    memberCount: Int,
    isAdmin: Boolean,
    modifier: Modifier = Modifier,
    loaded: Boolean = true,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    // One runner serves every row, and AdminRunnerChrome at the end draws its state with the club
    // name.
    val runner = rememberAdminRunner()
    // After a change the roster is fetched again and stands in for the one passed in.
    var reloaded by remember(clubId) { mutableStateOf<ClubDetail?>(null) }
    // Opened before the club's detail arrived, the page fetches the roster itself.
    LaunchedEffect(clubId) { if (members == null && client != null) reloaded = runCatching { client.fetchClubDetail(clubId) }.getOrNull() }
    // These shadow the parameters: once reloaded holds a detail, its roster and count win over
    // whatever the caller passes. Because reloaded is remembered per clubId, switching clubs drops
    // it. A failed self-fetch leaves it null through runCatching, so the parameters stay in use.
    val members = reloaded?.members ?: members
    val memberCount = reloaded?.memberCount ?: memberCount
    LazyColumn(modifier.appBandedList()) {
        bandHeader("Members", memberCount.toString(), key = "band-members")
        // Cases are checked in order: a non-empty list, then an empty list, then a null list split
        // by loaded. For example, members = null with the default loaded = true shows "Couldn't
        // load the roster." until reloaded supplies a roster.
        when {
            members != null && members.isNotEmpty() -> {
                // Only index 0 is flagged as first, and row keys come from userId.
                members.forEachIndexed { i, m ->
                    bandedRow(
                        key = "member-${m.userId}",
                        first = i == 0,
                    ) {
                        // The callback's remove flag wins over promote; otherwise promote true
                        // promotes and false demotes. Without a client the choice does nothing.
                        MemberRow(m, isAdmin, runner.busy) { promote, remove ->
                            if (client == null) return@MemberRow
                            // The first block makes the single sync call. The second block
                            // replaces the shown roster by refetching into reloaded, then notifies
                            // the caller.
                            runner.run({
                                when {
                                    remove -> client.removeClubMember(clubId, m.userId)
                                    promote -> client.promoteClubMember(clubId, m.userId)
                                    else -> client.demoteClubMember(clubId, m.userId)
                                }
                            }, { reloaded = client.fetchClubDetail(clubId); onChanged() })
                        }
                    }
                }
            }
            members != null -> bandedPlainRow("members-none", first = false) {
                AppText("No members yet.", Modifier.appSectionBody(), style = AppTheme.Typography.body,
                    color = AppTheme.Palette.textSecondary)
            }
            loaded ->
                bandedPlainRow("members-failed", first = false) {
                    AppText("Couldn't load the roster.", Modifier.appSectionBody(),
                        style = AppTheme.Typography.body, color = AppTheme.Palette.textSecondary)
                }
            else ->
                bandedPlainRow("members-loading", first = false) {
                    AppText("Loading members…", Modifier.appSectionBody(),
                        style = AppTheme.Typography.body, color = AppTheme.Palette.textSecondary)
                }
        }
    }
    // Drawn after the LazyColumn, outside the list's items.
    AdminRunnerChrome(runner, clubName)
}

/**
 * Draws one roster entry: a role glyph, the name with an optional tag, and for eligible rows an
 * overflow menu that reports choices through act.
 */
@Composable
private fun MemberRow(
    m: ClubMember,
    isAdmin: Boolean,
    busy: Boolean,
    act: (promote: Boolean, remove: Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().appSectionBody(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Glyph varies (crown vs user).
        IconDisc(
            icon = if (m.isOwner) Lucide.Crown else Lucide.User,
            tint = if (m.isOwner) AppTheme.Palette.textPrimary else AppTheme.Palette.textSecondary,
            size = AppTheme.ControlHeight.sm,
            textStyle = AppTheme.Typography.footnote,
            decorative = true,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
            AppText(m.username)
            // The owner tag takes precedence over role. Only the exact role string "admin" gets a
            // tag, so any other role shows none.
            if (m.isOwner) AppTag("owner", kind = TagKind.Strong)
            else if (m.role == "admin") AppTag("admin", kind = TagKind.Neutral)
        }
        // Admin actions live in a dropdown menu of named actions opened from an
        // overflow trigger. Offered only to an admin, and never on the owner row
        // or the viewer's own row.
        if (isAdmin && !m.isOwner && !m.isMe) {
            // The menu's open flag is remembered per row. Choosing an item closes it before the
            // action runs.
            val open = remember { mutableStateOf(false) }
            Box {
                Box(
                    Modifier
                        .sizeIn(AppTheme.ControlHeight.tap, AppTheme.ControlHeight.tap)
                        .clickable(role = Role.Button, enabled = !busy) { open.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    // Conventional ellipsis = more actions.
                    AppIcon(Lucide.CircleEllipsis, contentDescription = "Manage ${m.username}",
                        tint = AppTheme.Palette.textSecondary)
                }
                AppDropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                    // The item offered flips the current role. An admin sees "Demote to member",
                    // which calls act(false, false) and reaches demoteClubMember. Anyone else sees
                    // "Promote to admin", which calls act(true, false).
                    val promoted = m.role == "admin"
                    ClubMenuItem(
                        if (promoted) "Demote to member" else "Promote to admin",
                    ) { open.value = false; act(!promoted, false) }
                    // act(false, true) takes the remove branch whatever the role.
                    ClubMenuItem("Remove from club", destructive = true) {
                        open.value = false; act(false, true)
                    }
                }
            }
        }
    }
}

/** One named action inside a club dropdown menu. */
@Composable
fun ClubMenuItem(title: String, destructive: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, the item ignores clicks and uses the tertiary colour, even if it is also
    // marked destructive.
    Box(
        Modifier.fillMaxWidth().clickable(role = Role.Button, enabled = enabled, onClick = onClick)
            .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm),
    ) {
        AppText(title, color = when {
            !enabled -> AppTheme.Palette.textTertiary
            destructive -> AppTheme.Palette.error
            else -> AppTheme.Palette.textPrimary
        })
    }
}
