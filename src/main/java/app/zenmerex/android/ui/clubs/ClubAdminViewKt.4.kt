package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubErgResult
import app.zenmerex.android.sync.ClubInvite
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.SyncClient
import java.time.Instant
import java.util.UUID

/** Reads the ids of the join requests that have been decided in this session. */
private fun decidedIds(decided: MutableState<Set<UUID>>): Set<UUID> = decided.value

/**
 * A new set is assigned rather than the old one being changed, because Compose only notices a new
 * value written to the state.
 */
private fun setDecidedIds(decided: MutableState<Set<UUID>>, ids: Set<UUID>) {
    decided.value = ids
}

/** Runs the request action through the runner; does nothing without a client. */
private fun handleRequest(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    r: JoinRequest,
    onChanged: suspend () -> Unit,
    decided: MutableState<Set<UUID>>,
) {
    // Without a client nothing is sent and the request is not recorded as decided.
    if (client == null) return
    val api = client
    // The id is added to the decided set before onChanged runs.
    runner.run(
        call = { api.approveJoinRequest(clubId, r.id) },
        onDone = {
            setDecidedIds(decided, decidedIds(decided) + r.id)
            onChanged()
        },
    )
}

/**
 * Declines the request. It keeps the same decided-set bookkeeping as handleRequest, so a request
 * counts as decided whichever way it went.
 */
private fun handleRequestAlt(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    r: JoinRequest,
    onChanged: suspend () -> Unit,
    decided: MutableState<Set<UUID>>,
) {
    if (client == null) return
    val api = client
    runner.run(
        call = { api.declineJoinRequest(clubId, r.id) },
        onDone = {
            setDecidedIds(decided, decidedIds(decided) + r.id)
            onChanged()
        },
    )
}

/**
 * Arguments are passed by position. Several are Strings (clubName, colour), so reordering
 * ClubAdminView's parameters would still compile but hand values to the wrong ones.
 */
@Composable
private fun callClubAdminView(
    clubId: UUID,
    clubName: String,
    modifier: Modifier,
    colour: String,
    client: SyncClient,
    onChanged: suspend () -> Unit,
    onErgPick: (ErgChoice) -> Unit,
    onOpen: (String) -> Unit,
    detail: ClubDetail?,
    invites: List<ClubInvite>,
    requests: List<JoinRequest>,
    schedules: List<ClubSchedule>,
    ergResult: ClubErgResult?,
    ergTypes: List<ErgType>,
    now: Instant?,
) = ClubAdminView(
    clubId,
    clubName,
    modifier,
    colour,
    client,
    onChanged,
    onErgPick,
    onOpen,
    detail,
    invites,
    requests,
    schedules,
    ergResult,
    ergTypes,
    now,
)

/**
 * clubName and current are both Strings passed by position, so their order must match
 * ClubColourView's parameters.
 */
@Composable
private fun callClubColourView(
    clubId: UUID,
    clubName: String,
    current: String,
    modifier: Modifier,
    client: SyncClient,
    onChanged: suspend () -> Unit,
    previewPalette: List<String>,
) = ClubColourView(
    clubId,
    clubName,
    current,
    modifier,
    client,
    onChanged,
    previewPalette,
)

/**
 * link and code are both Strings, so swapping them would still compile.
 */
@Composable
private fun callClubLinkRow(link: String, code: String) = ClubLinkRow(link, code)

@Composable
private fun callClubRequestsView(
    clubId: UUID,
    clubName: String,
    requests: List<JoinRequest>,
    modifier: Modifier,
    client: SyncClient,
    onChanged: suspend () -> Unit,
) = ClubRequestsView(
    clubId,
    clubName,
    requests,
    modifier,
    client,
    onChanged,
)

@Composable
private fun callErgRow(
    current: ErgType,
    detailLine: String,
    enabled: Boolean,
    showsChip: Boolean,
    onPick: (ErgChoice) -> Unit,
) = ErgRow(
    current,
    detailLine,
    enabled,
    showsChip,
    onPick,
)

@Composable
private fun callPersonalInviteRow(invite: ClubInvite, schedule: ClubSchedule) = PersonalInviteRow(invite, schedule)

@Composable
private fun callPictureRow(
    clubId: UUID,
    clubName: String,
    colour: String,
    hasImage: Boolean,
    imageVersion: String,
    showsButton: Boolean,
    enabled: Boolean,
    onChoose: () -> Unit,
) = PictureRow(
    clubId,
    clubName,
    colour,
    hasImage,
    imageVersion,
    showsButton,
    enabled,
    onChoose,
)

@Composable
private fun callSwatch(
    hex: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) = Swatch(
    hex,
    selected,
    enabled,
    modifier,
    onClick,
)
