package app.zenmerex.android.ui.clubs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubErgResult
import app.zenmerex.android.sync.ClubInvite
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import app.zenmerex.android.ui.shared.menuPageHead
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.History
import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.List
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.TextCursorInput
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.UserPlus
import com.composables.icons.lucide.Users
import java.time.Instant
import java.util.UUID

/**
 * Fills the admin list: the page head, then one band of rows per section.
 */
private fun LazyListScope.clubAdminRows(
    shownDetail: ClubDetail?,
    autoApprove: Boolean,
    hasLiveInvites: Boolean,
    shownRequests: List<PendingApprovalDto>,
    clubName: String,
    renamingState: MutableState<Boolean>,
    onOpen: (ClubAdminDestination) -> Unit,
    ergChange: ClubErgResult?,
    runner: AdminRunner,
    client: SyncClient,
    lastErgChangeState: MutableState<ClubErgResult?>,
    clubId: UUID,
    reload: (RowEdit) -> Unit,
    onChanged: suspend () -> Unit,
    clubColour: String?,
    pickPicture: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    autoApproveOverrideState: MutableState<Boolean?>,
    confirmsRegenerateState: MutableState<Boolean>,
    inviteState: MutableState<ClubInvite?>,
    invitesState: MutableState<List<InviteDto>>,
    isLoaded: Boolean,
    previewSeries: List<ClubSeriesSummaryDto>?,
    shownSeries: List<ClubSeriesSummaryDto>,
    now: Instant,
    previewWorkouts: List<ClubWorkoutDto>?,
    shownWorkouts: List<ClubWorkoutDto>,
    onOpenUrl: (String) -> Unit
): Unit {
    menuPageHead("head") {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.Start
        ) {
            AppText(
                clubName,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.textSecondary
            )
            AppText(
                text = "Club admin",
                style = AppTheme.Typography.pageTitle
            )
        }
    }

    // -- Club ---------
    menuHeader("Club", key = "band-club")

    // Until the detail loads, the name falls back to clubName and the row cannot be tapped.
    bandedRow("name", first = true) {
        ClubSettingRow(
            title = "Name",
            icon = Lucide.TextCursorInput,
            value = shownDetail?.name ?: clubName,
            onClick = { renamingState.value = true },
            enabled = shownDetail != null
        )
    }
    bandedRow("time-zone") {
        ClubSettingRow(
            title = "Time zone",
            icon = Lucide.Clock,
            value = shownDetail?.timeZone?.replace('_', ' '),
            onClick = {
                shownDetail?.let { d -> onOpen(ClubAdminDestination.TimeZone(d.timeZone)) }
            },
            enabled = shownDetail != null
        )
    }

    // -- Erg ----------
    menuHeader("Erg", key = "band-erg")

    bandedRow("erg", first = true) {
        ErgRow(
            shownDetail?.ergType,
            ergDetail(ergChange),
            shownDetail != null && !runner.busy,
            shownDetail != null,
            { choice ->
                val current = shownDetail
                if (current != null) {
                    // The detail is read again at tap time, so a choice made before the club has
                    // loaded does nothing. The steps run in order: the row is patched with the
                    // projected erg type and its server time, the caller is told, and only then is
                    // the result kept for the detail line under the row.
                    runner.act(
                        subject = "Coach changed:",
                        body = { actor ->
                            val result = client.setAdminClubErgType(
                                clubId = clubId,
                                eT = choice.eT,
                                actor = actor
                            )
                            reload(RowEdit.Erg(result.projectedErgType, result.servedAtMs))
                            onChanged()
                            lastErgChangeState.value = result
                        }
                    )
                }
            }
        )
    }

    // -- Look ---------
    menuHeader("Look", key = "band-look")

    bandedRow("picture", first = true) {
        ClubPictureRow(
            clubId = clubId,
            name = clubName,
            colour = shownDetail?.brandColour ?: clubColour,
            hasImage = shownDetail?.hasImage == true,
            busy = runner.busy,
            onPick = {
                pickPicture.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }
        )
    }
    // The remove row exists only while the club has a picture. The row is patched with the
    // returned path and with no image. onChanged is handed to the runner as after rather than
    // called in the body.
    if (shownDetail?.hasImage == true) {
        bandedRow("picture-remove") {
            ClubSettingRow(
                title = "Remove the picture",
                icon = Lucide.Trash2,
                accessory = ClubRowAccessory.None,
                onClick = {
                    runner.act(
                        subject = "Coach removed the club picture.",
                        body = {
                            val fresh = client.removeAdminClubImage(clubId)
                            reload(RowEdit.Art(fresh.imagePath, false))
                        },
                        after = onChanged
                    )
                },
                enabled = !runner.busy
            )
        }
    }
    bandedRow("colour") {
        // Before the detail loads, the colour falls back to clubColour. "None" is shown when
        // neither has one, and the same value is passed on to the colour page.
        val current = shownDetail?.brandColour ?: clubColour
        ClubSettingRow(
            title = "Club colour",
            icon = Lucide.Palette,
            value = current ?: "None",
            onClick = { onOpen(ClubAdminDestination.Colours(current)) }
        )
    }

    // -- Joining --------------------------------------------------------------
    menuHeader("Joining", key = "band-joining")

    bandedRow("club-link", first = true) {
        ClubLinkRow(
            clubLink = shownDetail?.clubLink,
            joinCode = shownDetail?.joinCode
        )
    }

    bandedRow("join-policy") {
        ClubJoinPolicyToggle(
            client = client,
            clubId = clubId,
            autoApprove = autoApprove,
            override = autoApproveOverrideState.value,
            onOverride = { value ->
                autoApproveOverrideState.value = value
            },
            onFailure = {
                // A failed save snaps the switch back to what the server has.
                autoApproveOverrideState.value = null
            },
            busy = runner.busy
        )
    }
    // This stays disabled until the club has a link and nothing else is running.
    bandedRow("new-link") {
        ClubSettingRow(
            title = "New link",
            icon = Lucide.RefreshCw,
            description = "The old link and code stop working",
            accessory = ClubRowAccessory.None,
            onClick = { confirmsRegenerateState.value = true },
            enabled = !runner.busy && shownDetail?.clubLink != null
        )
    }

    // A one-off invite can be minted only while joins need approval.
    if (!autoApprove) {
        bandedRow("invite-new") {
            ClubSettingRow(
                title = "Invite a member",
                icon = Lucide.UserPlus,
                description = "A one-off link and code",
                onClick = {
                    val actor = runner.actor
                    if (!runner.busy && actor != null) {
                        // Busy is set before the launch so a second tap while an invite is being
                        // minted finds busy true and does nothing. onFinished clears it after both
                        // success and failure.
                        runner.setBusy(true)
                        runner.launchQuiet(
                            body = {
                                val invite = client.mintInvite(clubId, actor)
                                invitesState.value = listOf(invite.toDto()) +
                                    invitesState.value.filterNot { it.id == invite.id }
                                inviteState.value = invite
                                runner.afterWrite()
                            },
                            onFailure = { e ->
                                runner.warn = runner.warning(e, generic = "Could not create the invite")
                            },
                            onFinished = { runner.setBusy(false) }
                        )
                    }
                },
                enabled = !runner.busy
            )
        }
        // The card for the last minted invite stays while inviteState holds it. It shows only
        // while joins need approval, because this whole block is skipped when autoApprove is on.
        val minted = inviteState.value
        if (minted != null) {
            bandedRow("invite-minted") {
                WebhookMintedCard(
                    secret = minted.url,
                    signatureHeader = false,
                    title = "Invite created",
                    caption = "Share this link with the person. " +
                        "The coach approves them before they join.",
                    label = "Invite link"
                )
            }
        }
    }

    // With auto approve on, the invites row is still kept while live invites remain, so they can
    // be reached.
    if (!autoApprove || hasLiveInvites) {
        bandedRow("invites") {
            ClubSettingRow(
                title = "Invites",
                icon = Lucide.List,
                onClick = { onOpen(ClubAdminDestination.Invites) }
            )
        }
    }

    // -- People ----------------------------------------------------------------
    menuHeader("People", key = "band-people")

    // The requests row appears only when there are pending requests. The list shown is the one
    // passed to the page it opens.
    if (shownRequests.isNotEmpty()) {
        bandedRow("requests", first = true) {
            ClubSettingRow(
                title = "Requests to join",
                icon = Lucide.Clock,
                accessory = ClubRowAccessory.Count(shownRequests.size),
                onClick = { onOpen(ClubAdminDestination.Requests(shownRequests)) }
            )
        }
    }
    // The members row opens the band only when no requests row sits above it.
    bandedRow("members", first = shownRequests.isEmpty()) {
        // The count is blank and a tap does nothing until the detail loads.
        ClubSettingRow(
            title = "Members",
            icon = Lucide.Users,
            value = shownDetail?.memberCount?.toString(),
            onClick = {
                shownDetail?.let { d ->
                    onOpen(
                        ClubAdminDestination.Members(
                            viewerIsOwner = d.viewerIsOwner,
                            memberCount = d.memberCount
                        )
                    )
                }
            }
        )
    }
    // -- Series and workouts ---------
    menuHeader("Series and workouts", key = "band-series")

    bandedRow("series", first = true) {
        // The value stays null until the list has loaded or a preview exists. An empty list before
        // loading would otherwise show as a real summary.
        val seriesText = if (isLoaded || previewSeries != null) seriesValue(shownSeries, now) else null
        ClubSettingRow(
            title = "Series",
            icon = Lucide.Layers,
            value = seriesText,
            onClick = { onOpen(ClubAdminDestination.SeriesList) }
        )
    }
    bandedRow("workouts") {
        // Before loading or a preview, this shows no value rather than "0".
        val workoutsValue = if (isLoaded || previewWorkouts != null) shownWorkouts.size.toString() else null
        ClubSettingRow(
            title = "Club workouts",
            icon = Lucide.Activity,
            value = workoutsValue,
            onClick = { onOpen(ClubAdminDestination.Workouts(shownWorkouts)) }
        )
    }
    // -- Activity ---------
    menuHeader("Activity", key = "band-activity")

    bandedRow("pulse", first = true) {
        ClubSettingRow(
            title = "Pulse",
            icon = Lucide.Activity,
            description = "Who rows, how the series stand",
            onClick = { onOpen(ClubAdminDestination.Pulse) }
        )
    }
    bandedRow("history") {
        ClubSettingRow(
            title = "History",
            icon = Lucide.History,
            description = "Who changed what, and when",
            onClick = { onOpen(ClubAdminDestination.History) }
        )
    }

    // -- Web ---------
    item(key = "band-web") {}

    // An empty item takes the place of a header, so this last band has no title. The web address
    // is fetched on each tap for the current actor.
    bandedRow("web", first = true) {
        ClubSettingRow(
            title = "Open admin on the web",
            icon = Lucide.Globe,
            description = "Deleting the club is done there",
            accessory = ClubRowAccessory.External,
            onClick = {
                runner.actingByCurrent(
                    body = { actor ->
                        val url = client.adminWebsiteUrl(clubId, actor).url
                        onOpenUrl(url)
                    }
                )
            },
            enabled = !runner.busy
        )
    }
}
