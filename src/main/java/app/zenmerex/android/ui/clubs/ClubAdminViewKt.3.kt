package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubInvite
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.ClubPicture
import java.util.UUID

@Composable
private fun ClubAdminInviteRow(minted: ClubInvite, clubId: UUID) {
    PersonalInviteRow(minted, ClubSchedule.of(clubId, null))
}

private fun openRequests(onOpen: (ClubAdminDestination) -> Unit, shownRequests: List<ClubJoinRequest>,) {
    onOpen(ClubAdminDestination.Requests(shownRequests))
}

private fun openMembers(onOpen: (ClubAdminDestination) -> Unit, shownDetail: ClubDetail,) {
    onOpen(ClubAdminDestination.Members(shownDetail))
}

private fun openWorkouts(onOpen: (ClubAdminDestination) -> Unit, shownWorkouts: List<ClubWorkout>, ) {
    onOpen(ClubAdminDestination.Workouts(shownWorkouts))
}

private fun openClubWeb(runner: AdminRunner, client: SyncClient, clubId: UUID, onOpenUrl: (String) -> Unit) {
    openOnWeb(runner, client, clubWebPath(clubId), onOpenUrl)
}

/** Closes the regenerate prompt and, when there is a client, asks for a new club code and then reloads. */
private fun confirmRegenerate(
    client: SyncClient?,
    runner: AdminRunner,
    reload: (ClubInvite?) -> Unit,
    confirmsRegenerate: MutableState<Boolean>,
    clubId: UUID,
) {
    // The prompt is closed before the client check, so it is dismissed even when there is no
    // client and nothing else happens.
    setConfirmsRegenerate(confirmsRegenerate, false)
    // With no client, no new code is requested and reload is never called.
    val api = client ?: return

    // reload is handed to the runner with the regenerate request, so the settings reload only
    // follows that request.
    runner.run(regenerateClubCode(api, clubId), reload)
}

/**
 * The club picture row in club settings: the picture, a caption and, when
 * shown, a button to choose or change it.
 */
@Composable
private fun PictureRow(
    clubId: UUID,
    clubName: String,
    colour: String,
    hasImage: Boolean,
    imageVersion: String,
    showsButton: Boolean,
    enabled: Boolean,
    onChoose: () -> Unit,
) {
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubPicture(
            clubId = clubId,
            clubName = clubName,
            colour = colour,
            hasImage = hasImage,
            size = AppTheme.ControlHeight.md,
            imageVersion = imageVersion,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText("Club picture", style = AppTheme.Typography.subheadline)
            AppText(
                if (hasImage) "Shown in a circle everywhere the club is" else "Initials in the club's colour until there is one",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        // When hidden, there is no way to choose a picture from this row; enabled only greys the
        // button out.
        if (showsButton) {
            // Only the label depends on hasImage; the same onChoose handles both choosing and
            // changing.
            AppButton(if (hasImage) "Change" else "Choose", onClick = onChoose,
                variant = ButtonVariant.Secondary, size = ButtonSize.Small, enabled = enabled)
        }
    }
}
