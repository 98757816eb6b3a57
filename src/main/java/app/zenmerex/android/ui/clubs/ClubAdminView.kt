package app.zenmerex.android.ui.clubs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubErgResult
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.time.Instant
import java.util.UUID

@Composable
fun ClubAdminView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
    onOpen: (ClubAdminDestination) -> Unit = {},
    onOpenUrl: (String) -> Unit = {},
    previewDetail: ClubDetail? = null,
    previewRequests: List<JoinRequest>? = null,
    previewSeries: List<SeriesSummary>? = null,
    previewWorkouts: List<ClubWorkoutItem>? = null,
    previewConverted: ClubErgResult? = null,
    previewInvites: List<ClubInviteRow>? = null,
    now: Instant = Instant.now(),
) {
    val runner = rememberAdminRunner()
    // Keyed on clubId, so opening another club starts from empty state instead of showing the
    // previous club's data.
    var detail by remember(clubId) { mutableStateOf<ClubDetail?>(null) }
    var requests by remember(clubId) { mutableStateOf<List<JoinRequest>>(emptyList()) }
    var series by remember(clubId) { mutableStateOf<List<SeriesSummary>>(emptyList()) }
    var workouts by remember(clubId) { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    var loaded by remember(clubId) { mutableStateOf(false) }
    val lastErgChange = remember(clubId) { mutableStateOf<ClubErgResult?>(null) }
    // Not keyed on clubId, so an open dialog or sheet stays open if clubId changes.
    val confirmsRegenerate = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf(false) }
    // Local toggle value; cleared by a load that returns the club detail.
    val autoApproveOverride = remember(clubId) { mutableStateOf<Boolean?>(null) }
    val invite = remember(clubId) { mutableStateOf<ClubInviteRow?>(null) }
    val invites = remember(clubId) { mutableStateOf<List<ClubInviteRow>>(emptyList()) }
    // Bumped to run the load below again.
    val reloads = remember { mutableStateOf(0) }

    val shownDetail = previewDetail ?: detail
    val shownRequests = previewRequests ?: requests
    val shownSeries = previewSeries ?: series
    val shownWorkouts = previewWorkouts ?: workouts
    val ergChange = previewConverted ?: lastErgChange.value
    // Preview detail counts as loaded because previews never run the fetch.
    val isLoaded = loaded || previewDetail != null
    // A pending toggle value wins over the server value, and a club with no detail reads as off.
    val autoApprove = autoApproveOverride.value ?: shownDetail?.autoApproveRequests ?: false
    val shownInvites = previewInvites ?: invites.value
    val hasLiveInvites = shownInvites.any { it.isOpen }

    val context = LocalContext.current
    val pickPicture = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> onPicturePicked(client, runner, clubId, context, onChanged, reloads, uri) }

    // Each fetch keeps the previous value when it fails.
    LaunchedEffect(clubId, reloads.value) {
        // Without a client nothing is fetched and loaded stays false, so only preview data can
        // mark the view loaded.
        val c = client ?: return@LaunchedEffect
        if (previewDetail != null) return@LaunchedEffect
        detail = runCatching { c.fetchClubDetail(clubId) }.getOrNull() ?: detail
        requests = runCatching { c.fetchClubRequests(clubId) }.getOrNull() ?: requests
        series = runCatching { c.fetchClubSeries(clubId) }.getOrNull() ?: series
        workouts = runCatching { c.fetchClubWorkouts(clubId, true) }.getOrNull() ?: workouts
        invites.value = runCatching { c.fetchClubInvites(clubId) }.getOrNull() ?: invites.value
        // This also runs when the detail fetch failed but an older detail is still held, so the
        // override is dropped whenever any detail is held after a load.
        if (detail != null) autoApproveOverride.value = null
        loaded = true
    }

    // Changing the key restarts the effect above and cancels a load that is still running. This
    // returns before any fetch finishes.
    val reload: suspend () -> Unit = { reloads.value += 1 }

    LazyColumn(modifier.appBandedList()) {
        buildClubList(
            shownDetail,
            autoApprove,
            hasLiveInvites,
            shownRequests,
            clubName,
            renaming,
            onOpen,
            ergChange,
            runner,
            client,
            lastErgChange,
            clubId,
            reload,
            onChanged,
            clubColour,
            pickPicture,
            autoApproveOverride,
            confirmsRegenerate,
            invite,
            invites,
            isLoaded,
            previewSeries,
            shownSeries,
            now,
            previewWorkouts,
            shownWorkouts,
            onOpenUrl,
            this,
        )
    }

    if (confirmsRegenerate.value) {
        ClubAlert(
            "Make a new link?",
            "The old link and code stop working.",
            "New link",
            { confirmsRegenerate.value = false },
            { confirmRegenerate(client, runner, reload, confirmsRegenerate, clubId) },
        )
    }

    if (renaming.value) {
        ClubRenameSheet(
            clubId,
            shownDetail?.name ?: clubName,
            client,
            { renaming.value = false },
            {
                // Because reload only bumps the counter, onChanged runs before the refreshed data
                // arrives.
                reload()
                onChanged()
            },
        )
    }

    AdminRunnerChrome(runner, clubName)
}
