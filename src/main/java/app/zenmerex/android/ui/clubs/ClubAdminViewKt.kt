package app.zenmerex.android.ui.clubs

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubErgResult
import app.zenmerex.android.sync.ClubInvite
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

// Accessors that read and write the club admin screen's remembered state values, and the
// handler that runs after a picture is picked.

private fun readDetail(detailState: MutableState<ClubDetail?>): ClubDetail?     = detailState.value

private fun writeDetail(detailState: MutableState<ClubDetail?>, detail: ClubDetail?) {
    detailState.value = detail
}

private fun writeRequests(requestsState: MutableState<List<JoinRequest>?>, list: List<JoinRequest>?) {
    requestsState.value = list
}

private fun readRequests(requestsState: MutableState<List<JoinRequest>?>): List<JoinRequest>? = requestsState.value

private fun readSeries(seriesState: MutableState<List<SeriesSummary>?>): List<SeriesSummary>? = seriesState.value

private fun writeSeries(seriesState: MutableState<List<SeriesSummary>?>, list: List<SeriesSummary>?) {
    seriesState.value = list
}

private fun readWorkouts(workoutsState: MutableState<List<ClubWorkoutItem>?>): List<ClubWorkoutItem>? =
    workoutsState.value

private fun writeWorkouts(workoutsState: MutableState<List<ClubWorkoutItem>?>, list: List<ClubWorkoutItem>?) {
    workoutsState.value = list
}

private fun readLoaded(loadedState: MutableState<Boolean>): Boolean = loadedState.value

private fun writeLoaded(loadedState: MutableState<Boolean>, loaded: Boolean) {
    loadedState.value = loaded
}

private fun readLastErgChange(lastErgChangeState: MutableState<ClubErgResult?>): ClubErgResult? =
    lastErgChangeState.value

internal fun writeLastErgChange(lastErgChangeState: MutableState<ClubErgResult?>, result: ClubErgResult?) {
    lastErgChangeState.value = result
}

private fun readConfirmsRegenerate(confirmsRegenerateState: MutableState<Boolean>): Boolean =
    confirmsRegenerateState.value

private fun writeConfirmsRegenerate(confirmsRegenerateState: MutableState<Boolean>, confirms: Boolean) {
    confirmsRegenerateState.value = confirms
}

private fun readRenaming(renamingState: MutableState<Boolean>): Boolean = renamingState.value

private fun writeRenaming(renamingState: MutableState<Boolean>, renaming: Boolean) {
    renamingState.value = renaming
}

private fun readAutoApproveOverride(autoApproveOverrideState: MutableState<Boolean?>): Boolean? =
    autoApproveOverrideState.value

private fun writeAutoApproveOverride(autoApproveOverrideState: MutableState<Boolean?>, autoApprove: Boolean?) {
    autoApproveOverrideState.value = autoApprove
}

private fun readInvite(inviteState: MutableState<ClubInvite?>): ClubInvite? = inviteState.value

internal fun writeInvite(inviteState: MutableState<ClubInvite?>, invite: ClubInvite?) {
    inviteState.value = invite
}

internal fun readInvites(invitesState: MutableState<List<ClubInviteRow>?>): List<ClubInviteRow>? =
    invitesState.value

internal fun writeInvites(invitesState: MutableState<List<ClubInviteRow>?>, list: List<ClubInviteRow>?) {
    invitesState.value = list
}

internal fun readReloads(reloadsState: MutableState<Int>): Int = reloadsState.value

internal fun writeReloads(reloadsState: MutableState<Int>, reloads: Int) {
    reloadsState.value = reloads
}

private fun onPicturePicked(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    context: Context,
    onChanged: suspend () -> Unit,
    reloadsState: MutableState<Int>,
    uri: Uri?,
) {
    val api = client
    // A cancelled picker delivers a null uri, and without a client there is nothing to upload to.
    // Either way the handler returns before any work starts, so the reloads counter is not bumped
    // either.
    if (uri == null || api == null) return
    // The first block decodes and uploads the picture. The second bumps reloads and calls
    // onChanged.
    runner.run(
        { pickPictureUpload(api, clubId, context, uri) },
        { pickPictureRefresh(onChanged, reloadsState) },
    )
}

/**
 * Decodes the picked image and uploads it for the club.
 */
private suspend fun pickPictureUpload(
    api: SyncClient,
    clubId: UUID,
    context: Context,
    uri: Uri,
) {
    // decodeStream returns null when the content cannot be decoded as an image. Throwing here
    // stops the upload, so the failure reaches the runner instead of passing as a silent success.
    val original = android.graphics.BitmapFactory.decodeStream(context.contentResolver.openInputStream(uri))
        ?: throw java.io.IOException()
    // The bytes sent are the output of squareCrop256, not the picked file, so the upload never
    // carries the original file's bytes.
    val bytes = squareCrop256(original)
    api.updateClubPicture(clubId, bytes)
}

/**
 * Bumps the reloads counter so the load effect refetches once the picture uploads, then
 * notifies [onChanged].
 */
private suspend fun pickPictureRefresh(onChanged: suspend () -> Unit, reloadsState: MutableState<Int>) {
    // Only the change in value matters here, not the count itself. Any state reader keyed on
    // reloads sees a new value and runs again.
    writeReloads(reloadsState, readReloads(reloadsState) + 1)
    onChanged()
}
