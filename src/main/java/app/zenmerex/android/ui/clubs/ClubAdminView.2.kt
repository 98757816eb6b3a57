package app.zenmerex.android.ui.clubs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppToggle
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserRoundPlus
import java.util.UUID

/**
 * Picture row for the club; picking is off while the runner is busy.
 */
@Composable
private fun pictureSection(
    clubId: UUID,
    clubName: String,
    clubColour: String,
    shownDetail: ClubDetail?,
    runner: AdminRunner,
    pickPicture: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // Until the detail loads, the row falls back to the club colour passed in, shows no image and
    // hides the choose button.
    PictureRow(
        clubId = clubId,
        clubName = clubName,
        colour = shownDetail?.brandColour ?: clubColour,
        hasImage = shownDetail?.hasImage ?: false,
        imageVersion = shownDetail?.imageVersion,
        showsButton = shownDetail != null,
        enabled = !runner.busy,
        onChoose = {
            pickPicture.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
    )
}

private fun runClubAction(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    reload: suspend () -> Unit,
    onChanged: (ClubDetail?) -> Unit,
) {
    // With no client the action is dropped without any message.
    val api = client ?: return
    runner.run(
        clubActionAction(api, clubId),
        clubActionDone(reload, onChanged),
    )
}

/**
 * Changes the club's erg type, then reloads with the reload callback and reports through
 * onChanged.
 */
private fun onErgChoiceSelected(
    shownDetail: ClubDetail?,
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    lastErgChange: MutableState<ErgChoice?>,
    reload: suspend () -> Unit,
    onChanged: (ClubDetail?) -> Unit,
    choice: ErgChoice,
) {
    // Tapping the value already in force is a no-op.
    if (choice == ErgChoice.of(shownDetail?.ergType)) return
    // With no client the choice is dropped and the shown value stays as it was.
    val api = client ?: return
    runner.run(
        setErgTypeAction(api, clubId, choice, lastErgChange),
        reloadAfterErgChange(reload, onChanged),
    )
}

/**
 * Opens the colour page with the current colour.
 */
private fun openColourDestination(
    onOpen: (ClubAdminDestination) -> Unit,
    current: String,
) = onOpen(ClubAdminDestination.Colour(current))

/**
 * Sets the override the toggle shows, then saves the choice and reloads.
 */
private fun autoApproveToggled(
    client: SyncClient?,
    runner: AdminRunner,
    reload: suspend () -> Unit,
    autoApproveOverride: MutableState<Boolean?>,
    clubId: UUID,
    want: Boolean,
) {
    // Set before the client check, so the toggle shows the new value at once, even when nothing
    // can be saved.
    autoApproveOverride.value = want
    // With no client nothing is saved and no reload runs.
    val api = client ?: return
    runner.run(
        setAutoApproveAction(api, clubId, want),
        reload,
    )
}

/**
 * The row that switches whether join requests are admitted without approval.
 */
@Composable
private fun autoApproveRow(
    runner: AdminRunner,
    autoApprove: Boolean,
    autoApproveOverride: MutableState<Boolean?>,
    client: app.zenmerex.android.sync.SyncClient?,
    clubId: UUID,
    reload: suspend () -> Unit,
) {
    val go = AppTheme.Palette.go
    AppToggle(
        checked = autoApprove,
        onCheckedChange = { want ->
            autoApproveToggled(client, runner, reload, autoApproveOverride, clubId, want)
        },
        modifier = Modifier.clubMenuRow(),
        accentColor = go,
        enabled = !runner.busy,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Let anyone who asks join", style = AppTheme.Typography.subheadline)
            AppText(
                text = if (autoApprove) "Asking admits them straight away." else "You approve each request.",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.inkFaint,
            )
        }
    }
}

/**
 * The row that creates a personal invite.
 */
@Composable
private fun inviteRow(
    runner: AdminRunner,
    client: app.zenmerex.android.sync.SyncClient?,
    invite: MutableState<app.zenmerex.android.sync.ClubInvite?>,
    clubId: UUID,
    invites: MutableState<List<app.zenmerex.android.sync.ClubInvite>?>,
    listScope: LazyListScope,
) {
    // The title changes once an invite has been made in this view.
    ClubSettingRow(
        title = if (invite.value == null) "Create a personal invite" else "New personal invite",
        icon = Lucide.UserRoundPlus,
        onClick = { createPersonalInvite(client, runner, clubId, invite, listScope, invites) },
        detail = "Joins one person without approval",
        accessory = ClubRowAccessory.None,
        enabled = !runner.busy,
    )
}

private fun createPersonalInvite(
    client: app.zenmerex.android.sync.SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    invite: MutableState<app.zenmerex.android.sync.ClubInvite?>,
    listScope: LazyListScope,
    invites: MutableState<List<app.zenmerex.android.sync.ClubInvite>?>,
) {
    // With no client no invite is created.
    val api = client ?: return
    // After creation, inviteCreated updates the invite list using the same client and club.
    runner.run(
        createPersonalInviteAction(api, clubId, invite),
        inviteCreated(listScope, api, clubId, invites),
    )
}
