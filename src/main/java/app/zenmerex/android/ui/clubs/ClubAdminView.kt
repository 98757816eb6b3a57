/*
 * Builds the club admin screens in Compose: the main admin list, a details editor, an away-at-Uni
 * rename form, a brand colour picker and a join request list. ClubAdminView keeps the fetched club
 * data in remembered state tied to the club id. A LaunchedEffect loads that data and runs again
 * whenever a reload counter is bumped. ClubAdminView then passes both the values and their
 * MutableState holders to clubAdminRows, which lays out the banded rows. Each server write goes
 * through an AdminRunner from rememberAdminRunner as run(operation, follow-up), and every screen
 * composes AdminRunnerChrome for its runner after its content. Preview parameters replace fetched
 * values, and previewDetail also stops the load.
 */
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
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppToggle
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserRoundPlus
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Box
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import app.zenmerex.android.ui.shared.menuPageHead
import com.composables.icons.lucide.CircleSlash
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.color
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.minDimension
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.ui.shared.AppMenuChip
import app.zenmerex.android.ui.shared.AppMenuChipSize
import com.composables.icons.lucide.Sailboat
import com.composables.icons.lucide.Link
import app.zenmerex.android.sync.ClubInvite
import com.composables.icons.lucide.UserRoundCheck
import java.time.format.DateTimeFormatter
import java.util.Locale
import app.zenmerex.android.ui.shared.AdaptiveStack
import app.zenmerex.android.ui.shared.InitialsAvatar
import app.zenmerex.android.ui.shared.bandedPlainRow
import android.content.Context
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.History
import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.List
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.TextCursorInput
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.Users
import app.zenmerex.android.ui.shared.ClubPicture
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.theme.Appearance
import app.zenmerex.android.ui.theme.ZenmerexTheme

/**
 * The main admin list for one club. Fetched values live in state remembered with clubId as the
 * key, so switching to another club starts again from null and empty lists. Each preview
 * parameter, when non-null, is shown in place of its fetched value. The reloads counter, the erg
 * result and the auto-approve override are handed down so row handlers can update the screen. The
 * now parameter is passed to seriesValue to decide which series count as running.
 */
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
    // One runner serves every row. Its busy flag disables the action rows while an operation is in
    // flight, and AdminRunnerChrome at the end of this function is drawn for it.
    val runner = rememberAdminRunner()
    // Stays null until a fetch of the club detail succeeds. While it is null, the rows that need
    // the detail (name, time zone, erg chip, picture button) stay disabled or hidden.
    var detail by remember(clubId) { mutableStateOf<ClubDetail?>(null) }
    var requests by remember(clubId) { mutableStateOf<List<JoinRequest>>(emptyList()) }
    var series by remember(clubId) { mutableStateOf<List<SeriesSummary>>(emptyList()) }
    var workouts by remember(clubId) { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    // Set to false for each new club id. The Series and Club workouts rows show no value until
    // this becomes true or a preview list is supplied.
    var loaded by remember(clubId) { mutableStateOf(false) }
    // Holds the result of the most recent erg change on this screen. ergDetail turns it into the
    // Erg row's caption, and it is null until a change returns.
    val lastErgChange = remember(clubId) { mutableStateOf<ClubErgResult?>(null) }
    // Remembered without the club id as a key. The New link row sets it to true, and both buttons
    // of the alert below set it back to false.
    val confirmsRegenerate = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf(false) }
    // Local toggle value; cleared by a load that returns the club detail.
    val autoApproveOverride = remember(clubId) { mutableStateOf<Boolean?>(null) }
    // The personal invite created most recently on this screen. When it is non-null and
    // auto-approve is off, a row with its link is shown.
    val invite = remember(clubId) { mutableStateOf<ClubInvite?>(null) }
    // The club's invite list. hasLiveInvites reads it to decide whether the Invites row stays
    // visible while auto-approve is on.
    val invites = remember(clubId) { mutableStateOf<List<ClubInviteRow>>(emptyList()) }
    // Bumped to run the load below again.
    val reloads = remember { mutableStateOf(0) }

    // Each preview value wins whenever it is non-null, even when it is empty. For example,
    // previewRequests = emptyList() hides the Requests row no matter what was fetched, because ?:
    // only falls through on null.
    val shownDetail = previewDetail ?: detail
    val shownRequests = previewRequests ?: requests
    val shownSeries = previewSeries ?: series
    val shownWorkouts = previewWorkouts ?: workouts
    val ergChange = previewConverted ?: lastErgChange.value
    // A preview detail counts as loaded, so previews show their series and workout counts without
    // a client.
    val isLoaded = loaded || previewDetail != null
    // The order of precedence is local override, then the server flag, then false. For example,
    // with the override at null and a detail whose autoApproveRequests is true, the result is
    // true; with no detail at all, the result is false.
    val autoApprove = autoApproveOverride.value ?: shownDetail?.autoApproveRequests ?: false
    val shownInvites = previewInvites ?: invites.value
    // True when at least one invite row reports isOpen. This keeps the Invites row visible after
    // auto-approve is switched on.
    val hasLiveInvites = shownInvites.any { it.isOpen }

    // Captured here so that pickPictureUpload can use its contentResolver to open the picked
    // image.
    val context = LocalContext.current
    // The system photo picker. It hands back a null uri when nothing is picked, and
    // onPicturePicked ignores that case.
    val pickPicture = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> onPicturePicked(client, runner, clubId, context, onChanged, reloads, uri) }

    // Each fetch keeps the previous value when it fails.
    LaunchedEffect(clubId, reloads.value) {
        // With no client the effect stops here, so nothing is fetched and loaded stays false.
        val c = client ?: return@LaunchedEffect
        // A preview detail means the screen is showing supplied data, so no fetch is made even
        // when a client is present.
        if (previewDetail != null) return@LaunchedEffect
        // The fetches run one after another, and each falls back to the current value on its own.
        // For example, if the detail fetch throws but the requests fetch succeeds, the old detail
        // stays and the new requests are shown.
        detail = runCatching { c.fetchClubDetail(clubId) }.getOrNull() ?: detail
        requests = runCatching { c.fetchClubRequests(clubId) }.getOrNull() ?: requests
        series = runCatching { c.fetchClubSeries(clubId) }.getOrNull() ?: series
        workouts = runCatching { c.fetchClubWorkouts(clubId, true) }.getOrNull() ?: workouts
        invites.value = runCatching { c.fetchClubInvites(clubId) }.getOrNull() ?: invites.value
        // detail here may be a value kept from an earlier load when this fetch failed, so the
        // override is dropped in that case too. The toggle then reads the server flag from
        // whichever detail is held.
        if (detail != null) autoApproveOverride.value = null
        // Set even when every fetch failed, so the counts appear as soon as one load attempt has
        // finished.
        loaded = true
    }

    // Reload only bumps the counter. The refetch happens in the relaunched effect after
    // recomposition, so awaiting reload does not wait for new data.
    val reload: suspend () -> Unit = { bumpReloads(reloads) }

    LazyColumn(modifier.appBandedList()) {
        // The arguments are passed by position and must follow clubAdminRows' parameter order.
        // Several share a type, such as the two Strings clubName and clubColour, or the series
        // lists previewSeries and shownSeries.
        clubAdminRows(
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
        )
    }

    // The prompt stays up while the flag is true. Dismissing only clears the flag. Confirming goes
    // through confirmRegenerate, which clears the flag before it starts the request.
    if (confirmsRegenerate.value) {
        ClubAlert(
            "Make a new link?",
            "The old link and code stop working.",
            "New link",
            { confirmsRegenerate.value = false },
            { confirmRegenerate(client, runner, reload, confirmsRegenerate, clubId, onChanged) },
        )
    }

    // The sheet starts from the loaded name, falling back to the name the host passed. The first
    // lambda only closes it; the second reloads and then tells the host.
    if (renaming.value) {
        ClubRenameSheet(
            clubId,
            shownDetail?.name ?: clubName,
            client,
            { renaming.value = false },
            {
                // reload returns as soon as the counter is bumped, so onChanged runs before the
                // refetched detail arrives.
                reload()
                onChanged()
            },
        )
    }

    // Composed after the list and any dialog, with the club name passed through.
    AdminRunnerChrome(runner, clubName)
}

/**
 * Feeds PictureRow from the loaded detail. The server's brand colour comes before the colour the
 * host passed, the Choose or Change button appears only once a detail exists, and it is disabled
 * while the runner is busy. The picker is limited to images.
 */
@Composable
private fun pictureSection(
    clubId: UUID,
    clubName: String,
    clubColour: String?,
    shownDetail: ClubDetail?,
    runner: AdminRunner,
    pickPicture: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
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

/**
 * Does nothing without a client. Otherwise it hands the runner two steps: first regenerating the
 * club code, then reloading and notifying the host.
 */
private fun runClubAction(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    reload: suspend () -> Unit,
    onChanged: suspend () -> Unit,
) {
    val api = client ?: return
    runner.run(
        regenerateCodeOperation(api, clubId),
        reloadThenNotify(reload, onChanged),
    )
}

/** The club action: a new club code. */
private fun regenerateCodeOperation(api: SyncClient, clubId: UUID): suspend () -> Unit = { regenerateClubCode(api, clubId) }

/** After the action: reload, then tell the host. */
private fun reloadThenNotify(reload: suspend () -> Unit, onChanged: suspend () -> Unit): suspend () -> Unit = { reload(); onChanged() }

/**
 * The server's result from setClubErg is stored in lastErgChange, so the Erg caption reports how
 * many workouts were converted. The follow-up then reloads the detail and notifies the host. With
 * no client, nothing happens.
 */
private fun onErgChoiceSelected(
    shownDetail: ClubDetail?,
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    lastErgChange: MutableState<ClubErgResult?>,
    reload: suspend () -> Unit,
    onChanged: suspend () -> Unit,
    choice: ErgChoice,
) {
    // Tapping the value already in force is a no-op.
    if (choice == ErgChoice.of(shownDetail?.ergType)) return
    val api = client ?: return
    runner.run(
        { changeClubErg(api, clubId, choice, lastErgChange) },
        { reload(); onChanged() },
    )
}

/**
 * Opens the colour page with the current colour.
 */
private fun openColourDestination(
    onOpen: (ClubAdminDestination) -> Unit,
    current: String?,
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
    // Set before the client check, so the toggle shows the new position at once, even with no
    // client. The value remains until a load that holds a detail clears it.
    autoApproveOverride.value = want
    val api = client ?: return
    // Only reload follows the save, so the host's onChanged is not called for this setting.
    runner.run(
        { api.setClubAutoApprove(clubId, want) },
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
    client: SyncClient?,
    clubId: UUID,
    reload: suspend () -> Unit,
) {
    // checked comes from the merged value in ClubAdminView, which is override first and server
    // flag second. The caption below switches wording with that same value, so it always matches
    // the toggle's position.
    AppToggle(
        checked = autoApprove,
        onCheckedChange = { want ->
            autoApproveToggled(client, runner, reload, autoApproveOverride, clubId, want)
        },
        modifier = Modifier.clubMenuRow(),
        accentColor = AppTheme.Palette.go,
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
    client: SyncClient?,
    invite: MutableState<ClubInvite?>,
    clubId: UUID,
    invites: MutableState<List<ClubInviteRow>>,
) {
    // Once an invite has been created on this screen the title changes to "New personal invite".
    // Each tap creates another invite, which replaces the one shown.
    ClubSettingRow(
        title = if (invite.value == null) "Create a personal invite" else "New personal invite",
        icon = Lucide.UserRoundPlus,
        onClick = { createPersonalInvite(client, runner, clubId, invite, invites) },
        detail = "Joins one person without approval",
        accessory = ClubRowAccessory.None,
        enabled = !runner.busy,
    )
}

/**
 * With no client, nothing runs. Otherwise the runner first stores the new invite in invite, then
 * refetches the invite list into invites, which keeps the last list if that fetch fails.
 */
private fun createPersonalInvite(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    invite: MutableState<ClubInvite?>,
    invites: MutableState<List<ClubInviteRow>>,
) {
    val api = client ?: return
    // After creation, reloadClubInvites updates the invite list using the same client and club.
    runner.run(
        { refreshClubInvite(api, clubId, invite) },
        { reloadClubInvites(api, clubId, invites) },
    )
}

/**
 * Removes leading and trailing whitespace only; for example, "  Rowing Club " becomes "Rowing
 * Club".
 */
fun clubNameTrimmed(value: String): String = value.trim()

/**
 * Compares the two values after trimming, so "Club " and "Club" count as unchanged. ClubEditView
 * uses this for the description as well as the name.
 */
fun clubNameUnchanged(edited: String, currentName: String): Boolean =
    clubNameTrimmed(edited) == clubNameTrimmed(currentName)

/**
 * Edit a club's own details.
 *
 * PUT /clubs/{id}. The server validates, clears caches, and audits. A no-op (no change) makes
 * no call. Only the club's own details — members, red tape, email are separate areas.
 */
@Composable
fun ClubEditView(
    club: ClubDetail,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    // Both fields start from the club passed in and reset only when club.id changes. A null
    // description starts as an empty string.
    var name by remember(club.id) { mutableStateOf(club.name) }
    var description by remember(club.id) { mutableStateOf(club.description.orEmpty()) }
    // Theme the club in its own brand colour.
    // Apply it only when the stored value is a valid 6-(or 7-)digit hex — a backend default
    // seeds this, but treat it defensively: an empty or malformed value must fall back to the
    // app's default theme, never a wrong red.
    val clubTint = brandColourOrNull(club.brandColour)?.let { Color(it) }
    // Set once a save returns; shows the success banner.
    var justSaved by remember { mutableStateOf(false) }
    // The runner that carries the save; its chrome is drawn at the end of the form.
    val runner = rememberAdminRunner()
    // The form is a composable lambda that takes a modifier. This lets the same content be placed
    // either inside the club-themed MaterialTheme or inside a plain Surface.
    val form = @Composable { formModifier: Modifier ->
        Column(
            modifier = formModifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.smPlus),
        ) {
            // justSaved is remembered without a key, so after the first save that returns, the
            // banner stays for as long as this view is composed.
            if (justSaved) {
                SuccessBanner("Saved")
            }
            Section(
                "Details",
                footer = "Saving renames the club everywhere — indexes, certificates, and FINA reports " +
                        "update from this moment on. Nothing historical is changed; existing records " +
                        "keep the names they already show.",
            ) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(description, { description = it }, label = { Text("Description") },
                    modifier = Modifier.fillMaxWidth())
            }
            // A blank field is sent as null. For example, a description of only spaces goes up as
            // null. justSaved is set in the operation after the update call, so a call that throws
            // leaves the banner off. The button is enabled when the name or the description
            // differs from the club passed in after trimming, and that comparison stays against
            // those passed-in values after a save.
            Button(
                onClick = { runner.run(
                    operation = {
                        client?.updateClub(club.id,
                            name = name.ifBlank { null },
                            description = description.ifBlank { null })
                        justSaved = true
                    }, onChanged = onChanged,
                ) },
                enabled = !clubNameUnchanged(name, club.name) || !clubNameUnchanged(description, club.description.orEmpty()),

                modifier = Modifier.padding(AppTheme.Spacing.smPlus).fillMaxWidth(),
            ) { Text("Save") }
            // Placed inside the themed column, so it takes the club colour when one applies.
            AdminRunnerChrome(runner, "Club")
        }
    }
    // A scheme is built from the club colour only when brandColourOrNull accepted the stored
    // value. Otherwise the form uses the surrounding theme.
    if (clubTint != null) {
        // The club colour goes through `ZenmerexTheme.darkScheme` (ui/theme/Theme.kt), which picks
        // the on-primary/on-tertiary labels by the colour's luminance, so labels such as the
        // "Save" button's keep their contrast. The one colour serves as both tint and close tint.
        val themed = ZenmerexTheme.darkScheme(dynamicColourSupported = false,
            appearance = Appearance("custom", clubTint, clubTint))
        // The Surface sits inside MaterialTheme, so its background and content colours come from
        // the club scheme.
        MaterialTheme(colorScheme = themed) { Surface { form(modifier) } }
    } else {
        Surface { form(modifier) }
    }
}

/** Rename an orphaned (away-at-Uni) record.
 *  POST /clubs/{id}/division/{division}/rename-flag — applied instantly, the whole club queued. */
@Composable
fun OrphanRenameView(
    clubId: UUID,
    age: String,
    gender: String,
    originalLabel: String,
    alreadyQueued: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    // The replacement text starts empty and resets whenever the original label changes.
    var replacement by remember(originalLabel) { mutableStateOf("") }
    val runner = rememberAdminRunner()
    // The form is a composable lambda that takes a modifier, in the same way as in ClubEditView,
    // and it is placed in a plain Surface.
    val form = @Composable { formModifier: Modifier ->
        Column(
            modifier = formModifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.smPlus),
        ) {
            Section(
                "Away at Uni",
                footer = "This holder is no longer a club member. Replace it with whoever is racing instead. " +
                        "One change renames it everywhere — the whole club is queued. Their records are untouched, " +
                        "and their name stays on the original holder (iOS OrphanRenameSheet).",
            ) {
                // Original holder shown once, read-only; then the editable replacement.
                OrphanRenameReadOnlyRows(originalLabel)
                OutlinedTextField(replacement, { replacement = it }, label = { Text("Replacement") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                // The button title uses the formatted division when divisionFromParts accepts age
                // and gender. Otherwise it uses the label followed by the gender, trimmed; for
                // example, an empty gender leaves just the label.
                val parts = divisionFromParts(age, gender)
                val codeDisplay = if (parts != null) formatDivisionDisplay(parts.ageGroup, parts.genderCode)
                else "$originalLabel $gender".trim()
                // alreadyQueued only changes the button title text. The button stays enabled either
                // way.
                // onDone runs only after queueOrphanRename returns without throwing, so a failed
                // queue keeps the sheet open. Enabling compares the text exactly, without
                // trimming.
                Button(
                    onClick = { runner.run(
                        operation = {
                            client?.queueOrphanRename(clubId, age, gender,
                                originalName = originalLabel, replacementName = replacement)
                            onDone()
                        }, onChanged,
                    ) },
                    enabled = replacement != originalLabel && replacement.isNotEmpty(),
                    modifier = Modifier.padding(AppTheme.Spacing.smPlus).fillMaxWidth(),
                ) { Text(orphanRenameButtonTitle(codeDisplay, alreadyQueued)) }
            }
            // Drawn for this form's runner, with "Club" passed as the name.
            AdminRunnerChrome(runner, "Club")
        }
    }
    // Unlike ClubEditView, this form is never given the club's colour theme.
    Surface { form(modifier) }
}

/** The "Original holder" row: the name the rename will replace, shown once and read-only. */
@Composable
private fun OrphanRenameReadOnlyRows(originalLabel: String) {
    // A LabeledContent row with the original holder's name in semibold body text.
    LabeledContent("Original holder") {
        Text(originalLabel, style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold)
    }
}

/** Pick a club's brand colour from the server palette or a custom hex; `null` resets it. */
@Composable
fun ClubColourView(
    clubId: UUID,
    clubName: String,
    current: String?,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
    previewPalette: List<String>? = null,
) {
    // Runner for the colour saves; its busy flag disables the swatches, the Use button and the No
    // colour row.
    val runner = rememberAdminRunner()
    // Starts empty, so no swatch rows appear until the palette has loaded.
    var palette by remember { mutableStateOf(emptyList<String>()) }
    // Untouched means the page is still showing the colour it was opened with. Each save replaces
    // this with Picked holding the server's returned colour.
    val chosen = remember { mutableStateOf<ColourChoice>(ColourChoice.Untouched) }
    val custom = remember { mutableStateOf("") }
    val shownPalette = previewPalette ?: palette
    // ColourChoice works out the colour to show from the local choice and the colour the page was
    // opened with. That result drives the swatch selection, the header eyebrow and whether No
    // colour is enabled.
    val shown = chosen.value.shown(current)

    // Previews supply their own palette; otherwise load it once per club, empty on failure.
    LaunchedEffect(clubId) {
        val api = client ?: return@LaunchedEffect
        if (previewPalette != null) return@LaunchedEffect
        // A failed fetch leaves the palette empty rather than keeping an old one. The effect runs
        // again only when clubId changes.
        palette = runCatching { api.fetchBrandPalette() }.getOrDefault(emptyList())
    }

    LazyColumn(modifier = modifier.appBandedList()) {
        // The LazyColumn's own scope is passed in as listScope, so the section's rows are added
        // directly to this list.
        clubColourSection(shown, clubName, shownPalette, runner, client, clubId, onChanged, chosen, custom, this)
    }
    // Composed after the list for this page's runner, with the club name passed through.
    AdminRunnerChrome(runner, clubName)
}

/**
 * Every colour change funnels through here. The colour the server returns, not the hex that was
 * sent, becomes the picked value, so the selection shows the server's stored form. Typed text is
 * cleared after a swatch or a typed colour is applied, and left as it was when the colour is
 * cleared with null. With no client, nothing runs.
 */
private fun applyClubColour(
    client: SyncClient?,
    runner: AdminRunner,
    onChanged: suspend () -> Unit,
    clubId: UUID,
    chosen: MutableState<ColourChoice>,
    custom: MutableState<String>,
    hex: String?,
) {
    val api = client ?: return
    runner.run(
        operation = {
            val club = api.setClubColour(clubId, hex)
            chosen.value = ColourChoice.Picked(club.brandColour)
            if (hex != null) {
                custom.value = ""
            }
        }, onChanged = onChanged,
    )
}

// Builds the colour section of the club admin list: a page head, a grid of swatches
// split into rows of eight, and the custom and "no colour" rows.
private fun clubColourSection(
    shown: String?,
    clubName: String,
    shownPalette: List<String>,
    runner: AdminRunner,
    client: SyncClient?,
    clubId: UUID,
    onChanged: suspend () -> Unit,
    chosen: MutableState<ColourChoice>,
    custom: MutableState<String>,
    listScope: LazyListScope,
) {
    // Page head: the club name in muted semibold above the "Club colour" title.
    listScope.menuPageHead(key = "head") {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                clubName,
                style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold),
                color = AppTheme.Palette.inkMuted,
            )
            AppText("Club colour", style = AppTheme.Typography.pageTitle)
        }
    }

    // Swatches in rows of eight; a short last row is padded with empty cells.
    listScope.menuHeader("Swatches", eyebrow = shown, key = "band-swatches")
    listScope.bandedRow(key = "swatches", divider = true) {
        Column(
            modifier = Modifier.clubMenuRow(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            // For example, a 19-colour palette gives rows of 8, 8 and 3. An empty palette gives no
            // rows, so the band is empty.
            for (chunk in shownPalette.chunked(8)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (hex in chunk) {
                        // Matching ignores case, so a shown "#abcdef" selects the swatch
                        // "#ABCDEF".
                        val selected = shown?.uppercase() == hex.uppercase()
                        Swatch(
                            hex = hex,
                            selected = selected,
                            enabled = !runner.busy,
                            modifier = Modifier.weight(1f),
                            onClick = { clubColourSwatchClick(hex, client, runner, onChanged, clubId, chosen, custom) },
                        )
                    }
                    // Each padding Box takes the same weight as a swatch, so the swatches in a
                    // short row keep the width of a full row. A row of 3 gets 5 empty Boxes.
                    repeat(8 - chunk.size) { Box(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }

    listScope.menuHeader("A colour of its own", key = "band-own")
    listScope.bandedRow(key = "custom", divider = true) {
        // Custom entry shares the custom text state with applyClubColour, which clears it after a
        // successful typed or swatch save.
        ClubColourRow(client, runner, clubId, onChanged, custom, chosen)
    }

    // The "no colour" escape hatch.
    listScope.bandedRow(key = "none") {
        // Disabled while busy, and also when no colour is shown, since there is nothing to clear.
        val enabledNone = !runner.busy && shown != null
        ClubSettingRow(title = "No colour", icon = Lucide.CircleSlash, accessory = ClubRowAccessory.None,
            enabled = enabledNone, onClick = {
                clubColourClear(client, runner, onChanged, clubId, chosen, custom)
            })
    }
}

/**
 * Forwards a swatch tap to applyClubColour with that swatch's hex, so the custom text is cleared
 * as well.
 */
private fun clubColourSwatchClick(
    hex: String?,
    client: SyncClient?,
    runner: AdminRunner,
    onChanged: suspend () -> Unit,
    clubId: UUID,
    chosen: MutableState<ColourChoice>,
    custom: MutableState<String>,
) {
    applyClubColour(
        client = client,
        runner = runner,
        onChanged = onChanged,
        clubId = clubId,
        chosen = chosen,
        custom = custom,
        hex = hex,
    )
}

/** Free-text `#RRGGBB` entry. */
@Composable
private fun ClubColourRow(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    onChanged: suspend () -> Unit,
    custom: MutableState<String>,
    chosen: MutableState<ColourChoice>,
) {
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text lives in custom, owned by the caller. It survives recomposition and is
        // the same state applyClubColour receives.
        var hex by custom
        // Every keystroke is stored as typed, with no filtering. Validation happens only in the
        // Use button's enabled check, through BrandColour.color.
        BasicTextField(
            value = hex,
            onValueChange = { new ->
                hex = new
            },
            textStyle = AppTheme.Typography.body.copy(
                color = AppTheme.Palette.textPrimary,
                fontFamily = FontFamily.Monospace,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
            ),
            singleLine = true,
            cursorBrush = SolidColor(AppTheme.Palette.accent),
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Club colour, #RRGGBB" },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The sample hex is drawn only while the field is empty. inner() comes after
                    // it in the Box, so the typed text draws on top.
                    if (hex.isEmpty()) {
                        AppText(
                            "#0B4DA2",
                            style = AppTheme.Typography.body.copy(fontFamily = FontFamily.Monospace),
                            color = AppTheme.Palette.labelTertiary,
                        )
                    }
                    inner()
                }
            },
        )
        // Enabled only when BrandColour.color accepts the text and the runner is idle. The text is
        // sent exactly as typed, without trimming or changing case.
        AppButton(
            title = "Use",
            onClick = {
                applyClubColour(
                    client = client,
                    runner = runner,
                    onChanged = onChanged,
                    clubId = clubId,
                    chosen = chosen,
                    custom = custom,
                    hex = hex,
                )
            },
            variant = ButtonVariant.Secondary,
            size = ButtonSize.Small,
            enabled = !runner.busy && BrandColour.color(hex) != null,
        )
    }
}

/** Sets the club colour to none. */
private fun clubColourClear(
    client: SyncClient?,
    runner: AdminRunner,
    onChanged: suspend () -> Unit,
    clubId: UUID,
    chosen: MutableState<ColourChoice>,
    custom: MutableState<String>,
) {
    // A null hex means no colour. It goes through the same path as swatches and typed entry, so
    // both states are updated in one place.
    applyClubColour(
        client = client,
        runner = runner,
        onChanged = onChanged,
        clubId = clubId,
        chosen = chosen,
        custom = custom,
        hex = null,
    )
}

/** A club's colour. Ink ring marks the picked one — colour alone can't carry it. */
@Composable
private fun Swatch(hex: String, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Read during composition and captured by the draw lambda below, which uses it for the
    // selection ring.
    val ink = AppTheme.Palette.textPrimary
    Box(
        modifier.aspectRatio(1f)
            .semantics {
                // The swatch's only content is its colour, which TalkBack can't read,
                // so the hex name is the label.
                contentDescription = hex
                this.selected = selected
            }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .drawBehind {
                // aspectRatio(1f) makes the box square, so r is half its side. For example, a 40
                // px box gives r = 20.
                val r = size.minDimension / 2f
                val ringPx = AppTheme.Control.swatchRing.toPx()
                // A hex that BrandColour.color cannot parse is filled gray instead.
                drawCircle((BrandColour.color(hex) ?: Color.Gray), radius = r)
                if (selected) {
                    // Outset from the edge. Drawn inside, it would bury itself in the fill.
                    val ringR = r + AppTheme.Control.swatchRingOutset.toPx() - ringPx / 2f
                    drawCircle(ink, radius = ringR, style = Stroke(width = ringPx))
                }
            }
    )
}

/** Opens a page on the web. Does nothing when there's no client. */
fun openOnWeb(runner: AdminRunner, client: SyncClient?, path: String, open: (String) -> Unit) {
    // The link is built by api.webLink inside the runner's operation, and only then passed to
    // open.
    val api = client ?: return
    runner.run({ open(api.webLink(path)) })
}

/** The erg setting's one-liner. A change goes two ways — workouts onto the club's erg,
 * or back to their own — and the nothing-converted case says so plainly
 * rather than claiming a conversion that didn't happen. */
fun ergDetail(change: ClubErgResult?): String {
    // Null means no erg change has returned on this screen yet.
    if (change == null) return "Every workout and board in the club"
    // "1 workout", "3 workouts".
    val workouts = "${change.converted} ${if (change.converted == 1) "workout" else "workouts"}"
    // A null erg type means "any erg". For example, converted = 0 gives "Any erg counts";
    // converted = 3 with an erg set gives "3 workouts converted to" followed by that erg's label.
    return when (val erg = change.ergType) {
        null -> if (change.converted == 0) "Any erg counts" else "Any erg counts · $workouts back on their own erg"
        else -> if (change.converted == 0) "Every workout already on ${erg.label}"
                else "$workouts converted to ${erg.label}"
    }
}

/** The series tile's summary line: how many are live now, else how many exist. */
fun seriesValue(series: List<SeriesSummary>, now: Instant): String {
    // A series counts only when SeriesGroup.of puts it in Running at the given instant. For
    // example, four series with one running give "1 running", four with none running give "4", and
    // none at all give "None".
    val active = series.count { SeriesGroup.of(it, now) == SeriesGroup.Running }
    // Distinguish "none at all" from "none running" — same zero, different message.
    return when {
        active > 0 -> "$active running"
        series.isEmpty() -> "None"
        else -> "${series.size}"
    }
}

/**
 * The Erg row: an icon tile, the caption from ergDetail, and a chip listing every ErgChoice. The
 * chip's selection comes from ErgChoice.of(current). showsChip hides the chip entirely, and
 * enabled only greys it out.
 */
@Composable
private fun ErgRow(
    current: ErgType?,
    detailLine: String,
    enabled: Boolean,
    showsChip: Boolean,
    onPick: (ErgChoice) -> Unit,
) {
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(icon = Lucide.Sailboat)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Erg", style = AppTheme.Typography.subheadline)
            AppText(detailLine, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        }
        // ClubAdminView shows the chip once a detail exists, and enables it only while the runner
        // is idle.
        if (showsChip) {
            AppMenuChip(
                options = ErgChoice.entries,
                label = { it.label },
                selection = ErgChoice.of(current),
                onSelectionChange = onPick,
                title = "Erg",
                // Only the dynamic erg shows its label as a subtitle
                subtitle = if (current == ErgType.Dynamic) ErgType.Dynamic.label else null,
                size = AppMenuChipSize.Compact,
                enabled = enabled,
            )
        }
    }
}

// Club link row of the club admin screen: a menu icon, the link text with an
// optional code line, and the link actions.
@Composable
private fun ClubLinkRow(link: String?, code: String?) {
    // With a null link, neither the link text nor its actions appear, and only the caption and any
    // code remain. The code line appears whenever a code is present.
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(Lucide.Link)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
        ) {
            AppText("Club link", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            link?.let { ClubLinkText(it) }
            code?.let {
                AppText("Code $it", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        }
        link?.let { LinkActions(it, "club link") }
    }
}

/**
 * Shows the invite's URL, its expiry date in the given schedule's time zone, and copy or share
 * actions for the URL through LinkActions.
 */
@Composable
private fun PersonalInviteRow(invite: ClubInvite, schedule: ClubSchedule) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clubMenuRow(),
    ) {
        ClubMenuIconTile(icon = Lucide.UserRoundCheck)
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            AppText("Personal invite", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            ClubLinkText(invite.url)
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

/**
 * Works on the list the caller passes in and never refetches it. Decided requests are hidden
 * through the local decided set, which is not tied to clubId, so an id stays hidden for as long as
 * this view is composed.
 */
@Composable
fun ClubRequestsView(
    clubId: UUID,
    clubName: String,
    requests: List<JoinRequest>,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    val runner = rememberAdminRunner()
    // Decided requests are hidden locally.
    val decided = remember { mutableStateOf<Set<UUID>>(emptySet()) }
    // Filtered on every recomposition. Once every request passed in has been decided, the empty
    // text appears.
    val visible = requests.filter { it.id !in decided.value }

    LazyColumn(modifier = modifier.appBandedList()) {
        bandedPlainRow("head") {
            AppText(text = "Juntar-se ao clube", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
        }
        if (visible.isEmpty()) {
            bandedPlainRow("empty", zebra = false) {
                AppText(text = "Sem pedidos pendentes.", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
            }
        } else {
            // The header's eyebrow is the number still waiting, so it drops by one after each
            // decision.
            menuHeader("Waiting", visible.size.toString(), key = "band-waiting")
            visible.forEachIndexed { index, r ->
                bandedRow("request-${r.id}", first = index == 0) {
                    AdaptiveStack(spacing = AppTheme.Spacing.sm, modifier = Modifier.clubMenuRow()) {
                        InitialsAvatar(name = r.name, color = AppTheme.Palette.textSecondary)
                        Column(
                            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline),
                            modifier = Modifier.flexible(),
                        ) {
                            AppText(text = r.name, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold))
                            val why = r.message
                            // A request's message is shown only when it is non-null and not empty.
                            if (why != null && why.isNotEmpty()) {
                                AppText(text = why, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                        ) {
                            AppButton(
                                title = "Decline",
                                // Added only after the decline returns, so a call that throws
                                // leaves the request visible for another try.
                                onClick = { declineAndHide(client, runner, clubId, r, onChanged, decided) },
                                variant = ButtonVariant.Secondary,
                                size = ButtonSize.Small,
                                enabled = !runner.busy,
                            )
                            AppButton(
                                title = "Approve",
                                // As with Decline, the id is hidden only once the approval has
                                // returned.
                                onClick = { approveAndHide(client, runner, clubId, r, onChanged, decided) },
                                variant = ButtonVariant.Primary,
                                size = ButtonSize.Small,
                                enabled = !runner.busy,
                            )
                        }
                    }
                }
            }
        }
    }
    // Composed after the list for this view's runner, with the club name passed through.
    AdminRunnerChrome(runner, clubName)
}

// Accessors that read and write the club admin screen's remembered state values, and the
// handler that runs after a picture is picked.

private fun readDetail(detailState: MutableState<ClubDetail?>): ClubDetail?     = detailState.value

/**
 * These accessors only get or set a MutableState's value. A write makes Compose recompose whatever
 * reads that state.
 */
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

/**
 * readReloads and writeReloads are the pair that pickPictureRefresh uses to bump the load counter.
 */
internal fun readReloads(reloadsState: MutableState<Int>): Int = reloadsState.value

internal fun writeReloads(reloadsState: MutableState<Int>, reloads: Int) {
    reloadsState.value = reloads
}

/**
 * A null uri (nothing picked) or a missing client ends here. Otherwise the runner uploads the
 * picture first, and the follow-up then bumps the reload counter and notifies the host.
 */
private fun onPicturePicked(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    context: Context,
    onChanged: suspend () -> Unit,
    reloadsState: MutableState<Int>,
    uri: Uri?,
) {
    if (uri == null || client == null) return
    runner.run(
        { pickPictureUpload(client, clubId, context, uri) },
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
    // When decodeStream yields no bitmap, an IOException is thrown, so the upload below is never
    // attempted.
    val original = android.graphics.BitmapFactory.decodeStream(context.contentResolver.openInputStream(uri))
        ?: throw java.io.IOException()
    // squareCrop256 turns the decoded bitmap into the bytes that updateClubPicture sends.
    val bytes = squareCrop256(original)
    api.updateClubPicture(clubId, bytes)
}

/**
 * Bumps the reloads counter so the load effect refetches once the picture uploads, then
 * notifies [onChanged].
 */
private suspend fun pickPictureRefresh(onChanged: suspend () -> Unit, reloadsState: MutableState<Int>) {
    // Bumping the counter relaunches the load effect in ClubAdminView, which refetches the detail,
    // including its picture fields.
    writeReloads(reloadsState, readReloads(reloadsState) + 1)
    onChanged()
}

/**
 * Fills the admin list: the page head, then one band of rows per section.
 */
private fun LazyListScope.clubAdminRows(
    shownDetail: ClubDetail?,
    autoApprove: Boolean,
    hasLiveInvites: Boolean,
    shownRequests: List<JoinRequest>,
    clubName: String,
    renamingState: MutableState<Boolean>,
    onOpen: (ClubAdminDestination) -> Unit,
    ergChange: ClubErgResult?,
    runner: AdminRunner,
    client: SyncClient?,
    lastErgChangeState: MutableState<ClubErgResult?>,
    clubId: UUID,
    reload: suspend () -> Unit,
    onChanged: suspend () -> Unit,
    clubColour: String?,
    pickPicture: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    autoApproveOverrideState: MutableState<Boolean?>,
    confirmsRegenerateState: MutableState<Boolean>,
    inviteState: MutableState<ClubInvite?>,
    invitesState: MutableState<List<ClubInviteRow>>,
    isLoaded: Boolean,
    previewSeries: List<SeriesSummary>?,
    shownSeries: List<SeriesSummary>,
    now: Instant,
    previewWorkouts: List<ClubWorkoutItem>?,
    shownWorkouts: List<ClubWorkoutItem>,
    onOpenUrl: (String) -> Unit
): Unit {
    // The head shows the club name above the "Club admin" title, matching the head of the colour
    // page.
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

    // Disabled until a detail has loaded. A tap sets renamingState, which makes ClubAdminView show
    // the rename sheet.
    bandedRow("name", first = true) {
        ClubSettingRow(
            title = "Name",
            icon = Lucide.TextCursorInput,
            value = shownDetail?.name ?: clubName,
            onClick = { renamingState.value = true },
            enabled = shownDetail != null
        )
    }
    // Underscores in the zone id become spaces for display; for example, "America/New_York" is
    // shown as "America/New York". A tap opens the time zone page with the stored id.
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

    // Arguments by position: current erg, caption, enabled (detail loaded and runner idle), chip
    // shown (detail loaded), and the pick handler.
    bandedRow("erg", first = true) {
        ErgRow(
            shownDetail?.ergType,
            ergDetail(ergChange),
            shownDetail != null && !runner.busy,
            shownDetail != null,
            { choice -> onErgChoiceSelected(shownDetail, client, runner, clubId, lastErgChangeState, reload, onChanged, choice) }
        )
    }

    // -- Look ---------
    menuHeader("Look", key = "band-look")

    bandedRow("picture", first = true) {
        pictureSection(clubId, clubName, clubColour, shownDetail, runner, pickPicture)
    }
    // The remove row exists only while the club has a picture. onChanged is handed to the runner
    // rather than called in the body.
    if (shownDetail?.hasImage == true) {
        // With a null client the ?. call skips the removal, but reload still runs. onChanged
        // follows as the runner's second step.
        bandedRow("picture-remove") {
            ClubSettingRow(
                title = "Remove the picture",
                icon = Lucide.Trash2,
                accessory = ClubRowAccessory.None,
                onClick = {
                    runner.run({ client?.removeAdminClubImage(clubId); reload() }, onChanged)
                },
                enabled = !runner.busy
            )
        }
    }
    // Shows the server's colour when one has loaded, otherwise the host's colour, otherwise
    // "None". The row has no enabled condition, so it can be tapped before anything loads.
    bandedRow("colour") {
        val current = shownDetail?.brandColour ?: clubColour
        ClubSettingRow(
            title = "Club colour",
            icon = Lucide.Palette,
            value = current ?: "None",
            onClick = { openColourDestination(onOpen, current) }
        )
    }

    // -- Joining --------------------------------------------------------------
    menuHeader("Joining", key = "band-joining")

    bandedRow("club-link", first = true) {
        ClubLinkRow(
            link = shownDetail?.clubLink,
            code = shownDetail?.joinCode
        )
    }

    // Row for toggling auto-approve on join requests.
    bandedRow("join-policy") {
        autoApproveRow(runner, autoApprove, autoApproveOverrideState, client, clubId, reload)
    }
    // Enabled only when the loaded detail has a club link and the runner is idle. A tap only
    // raises the confirmation prompt.
    bandedRow("new-link") {
        ClubSettingRow(
            title = "New link",
            icon = Lucide.RefreshCw,
            detail = "The old link and code stop working",
            accessory = ClubRowAccessory.None,
            onClick = { confirmsRegenerateState.value = true },
            enabled = !runner.busy && shownDetail?.clubLink != null
        )
    }

    // The personal invite rows appear only while requests need approval. The invite created most
    // recently is listed under the create row.
    if (!autoApprove) {
        bandedRow("invite-new") {
            inviteRow(runner, client, inviteState, clubId, invitesState)
        }
        val minted = inviteState.value
        if (minted != null) {
            bandedRow("invite-minted") {
                ClubAdminInviteRow(minted, clubId)
            }
        }
    }

    // Shown when approval is needed or any invite is still open. For example, with auto-approve on
    // and one open invite, the row stays.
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

    // The requests row exists only when there are requests. It then opens the band, and its count
    // accessory shows how many are waiting.
    if (shownRequests.isNotEmpty()) {
        bandedRow("requests", first = true) {
            ClubSettingRow(
                title = "Requests to join",
                icon = Lucide.Clock,
                accessory = ClubRowAccessory.Count(shownRequests.size),
                onClick = { openRequests(onOpen, shownRequests) }
            )
        }
    }
    // The members row opens the band only when no requests row sits above it.
    bandedRow("members", first = shownRequests.isEmpty()) {
        // The member count is shown once a detail exists. Before that, a tap does nothing.
        ClubSettingRow(
            title = "Members",
            icon = Lucide.Users,
            value = shownDetail?.memberCount?.toString(),
            onClick = {
                shownDetail?.let { d -> openMembers(onOpen, d) }
            }
        )
    }
    // -- Series and workouts ---------
    menuHeader("Series and workouts", key = "band-series")

    bandedRow("series", first = true) {
        // Null until the first load finishes or preview series are supplied, so the row shows no
        // count rather than "None" too early.
        val seriesText = if (isLoaded || previewSeries != null) seriesValue(shownSeries, now) else null
        ClubSettingRow(
            title = "Series",
            icon = Lucide.Layers,
            value = seriesText,
            onClick = { onOpen(ClubAdminDestination.SeriesList) }
        )
    }
    bandedRow("workouts") {
        // The count is the size of the workout list that was fetched or supplied, shown under the
        // same loaded rule as Series.
        val workoutsValue = if (isLoaded || previewWorkouts != null) shownWorkouts.size.toString() else null
        ClubSettingRow(
            title = "Club workouts",
            icon = Lucide.Activity,
            value = workoutsValue,
            onClick = { openWorkouts(onOpen, shownWorkouts) }
        )
    }
    // -- Activity ---------
    menuHeader("Activity", key = "band-activity")

    // Opens the Pulse page; this row and History have no enabled condition.
    bandedRow("pulse", first = true) {
        ClubSettingRow(
            title = "Pulse",
            icon = Lucide.Activity,
            detail = "Who rows, how the series stand",
            onClick = { onOpen(ClubAdminDestination.Pulse) }
        )
    }
    bandedRow("history") {
        ClubSettingRow(
            title = "History",
            icon = Lucide.History,
            detail = "Who changed what, and when",
            onClick = { onOpen(ClubAdminDestination.History) }
        )
    }

    // -- Web ---------
    item(key = "band-web") {}

    // An empty item takes the place of a header, so this last band has no title. The web address
    // is fetched on each tap.
    bandedRow("web", first = true) {
        // Disabled while busy. openClubWeb asks the client for the link on every tap, and nothing
        // happens without a client.
        ClubSettingRow(
            title = "Open admin on the web",
            icon = Lucide.Globe,
            detail = "Deleting the club is done there",
            accessory = ClubRowAccessory.External,
            onClick = { openClubWeb(runner, client, clubId, onOpenUrl) },

            enabled = !runner.busy
        )
    }
}

/**
 * The schedule is built from the club id with null as its second argument, and inviteExpiryDay
 * formats the expiry date in that schedule's zone.
 */
@Composable
private fun ClubAdminInviteRow(minted: ClubInvite, clubId: UUID) {
    PersonalInviteRow(minted, ClubSchedule.of(clubId, null))
}

/**
 * The destination carries the requests as currently shown, so the requests page starts from this
 * screen's list.
 */
private fun openRequests(onOpen: (ClubAdminDestination) -> Unit, shownRequests: List<JoinRequest>,) {
    onOpen(ClubAdminDestination.Requests(shownRequests))
}

/**
 * Passes the whole loaded detail to the members page.
 */
private fun openMembers(onOpen: (ClubAdminDestination) -> Unit, shownDetail: ClubDetail,) {
    onOpen(ClubAdminDestination.Members(shownDetail))
}

/**
 * Passes the workout list as currently shown to the workouts page.
 */
private fun openWorkouts(onOpen: (ClubAdminDestination) -> Unit, shownWorkouts: List<ClubWorkoutItem>, ) {
    onOpen(ClubAdminDestination.Workouts(shownWorkouts))
}

/**
 * Builds the admin path for the club with clubWebPath and opens it through openOnWeb.
 */
private fun openClubWeb(runner: AdminRunner, client: SyncClient?, clubId: UUID, onOpenUrl: (String) -> Unit) {
    openOnWeb(runner, client, clubWebPath(clubId), onOpenUrl)
}

/** Closes the regenerate prompt and, when there is a client, asks for a new club code and then reloads. */
private fun confirmRegenerate(
    client: SyncClient?,
    runner: AdminRunner,
    reload: suspend () -> Unit,
    confirmsRegenerate: MutableState<Boolean>,
    clubId: UUID,
    onChanged: suspend () -> Unit,
) {
    // The prompt flag is cleared first, so the alert closes even when there is no client to send
    // the request.
    writeConfirmsRegenerate(confirmsRegenerate, false)
    // With no client, no new code is requested and reload is never called.
    // reload is handed to the runner with the regenerate request, so the settings reload only
    // follows that request.
    runClubAction(client, runner, clubId, reload, onChanged)
}

/**
 * The club picture row in club settings: the picture, a caption and, when
 * shown, a button to choose or change it.
 */
@Composable
private fun PictureRow(
    clubId: UUID,
    clubName: String,
    colour: String?,
    hasImage: Boolean,
    imageVersion: String?,
    showsButton: Boolean,
    enabled: Boolean,
    onChoose: () -> Unit,
) {

    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The picture is sized to the md control height. With no image, ClubPicture is given the
        // colour to use.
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
            // The caption depends on whether the club already has a picture.
            AppText(
                if (hasImage) "Shown in a circle everywhere the club is" else "Initials in the club's colour until there is one",
                style = AppTheme.Typography.caption,
                color = AppTheme.Palette.textSecondary,
            )
        }
        // When there is no button, the row is only a display; ClubAdminView hides the button until
        // a detail has loaded.
        if (showsButton) {
            AppButton(if (hasImage) "Change" else "Choose", onClick = onChoose,
                variant = ButtonVariant.Secondary, size = ButtonSize.Small, enabled = enabled)
        }
    }
}

/** Reads the ids of the join requests that have been decided in this session. */
private fun decidedIds(decided: MutableState<Set<UUID>>): Set<UUID> = decided.value

/**
 * Replaces the whole set, so the state sees a new value and ClubRequestsView filters again.
 */
private fun setDecidedIds(decided: MutableState<Set<UUID>>, ids: Set<UUID>) {
    decided.value = ids
}

/** Runs the request action through the runner; does nothing without a client. */
private fun approveAndHide(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    r: JoinRequest,
    onChanged: suspend () -> Unit,
    decided: MutableState<Set<UUID>>,
) {
    val api = client ?: return
    // The request's id is added to decided in the second step, followed by the host's onChanged.
    // After that, the row drops out of the filtered list.
    runner.run(
        operation = { approveRequest(api, clubId, r) },
        onChanged = {
            setDecidedIds(decided, decidedIds(decided) + r.id)
            onChanged()
        },
    )
}

/**
 * Declines the request. It keeps the same decided-set bookkeeping as approveAndHide, so a request
 * counts as decided whichever way it went.
 */
private fun declineAndHide(
    client: SyncClient?,
    runner: AdminRunner,
    clubId: UUID,
    r: JoinRequest,
    onChanged: suspend () -> Unit,
    decided: MutableState<Set<UUID>>,
) {
    val api = client ?: return
    // Has the same two steps as approveAndHide, calling declineJoinRequest in place of
    // approveJoinRequest.
    runner.run(
        operation = { declineRequest(api, clubId, r) },
        onChanged = {
            setDecidedIds(decided, decidedIds(decided) + r.id)
            onChanged()
        },
    )
}

/**
 * The first six arguments are passed by position. Several are Strings (clubName, colour), so
 * reordering ClubAdminView's parameters would still compile but hand values to the wrong ones.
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
    invites: List<ClubInviteRow>,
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
    onOpenUrl = onOpen,
    previewDetail = detail,
    previewInvites = invites,
    previewRequests = requests,
    previewConverted = ergResult,
    now = now ?: Instant.now(),
)

/**
 * Forwards every argument by position, ending with previewPalette, which is ClubColourView's
 * seventh parameter.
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
 * These call* wrappers forward their arguments unchanged. Their parameters are non-null even where
 * the target accepts null, such as link, code, colour and imageVersion.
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

/**
 * Forwards to ErgRow by position with a non-null current erg.
 */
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

/**
 * Forwards to PictureRow by position; colour and imageVersion must be non-null here.
 */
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

/**
 * Forwards to Swatch by position.
 */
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

/**
 * Only the request's id is sent with the club id.
 */
private suspend fun approveRequest(api: SyncClient, clubId: UUID, r: JoinRequest) {
    api.approveJoinRequest(clubId, r.id)
}

/**
 * Only the request's id is sent with the club id.
 */
private suspend fun declineRequest(api: SyncClient, clubId: UUID, r: JoinRequest) {
    api.declineJoinRequest(clubId, r.id)
}

/**
 * The += on the state reads the set, builds a new set with the id added, and writes it back. For
 * example, {a} plus b gives {a, b}; adding an id already present leaves an equal set.
 */
private suspend fun markRequestDecided(r: JoinRequest, onChanged: suspend () -> Unit, decided: MutableState<Set<UUID>>) {
    decided.value += r.id
    onChanged()
}

/**
 * Hides a request optimistically by adding its id to the decided set, then
 * runs [onChanged]. `Set + element` replaces the whole set, so the state
 * sees a new value.
 */
internal suspend fun clubRequestDecision(
    request: JoinRequest,
    onChanged: suspend () -> Unit,
    decided: MutableState<Set<UUID>>,
) {
    // Adding an id already in the set leaves an equal set, so deciding the same request twice
    // hides it just once.
    decided.value = decided.value + request.id
    onChanged()
}

/** Regenerate the club's code. */
private suspend fun regenerateClubCode(api: SyncClient, clubId: UUID) {
    // Only asks the server for a new code. The reload that shows the new link and code is the
    // runner's second step in runClubAction.
    api.regenerateClubCode(clubId)
}

/** Create a new club invite and store it in [invite]. */
private suspend fun refreshClubInvite(api: SyncClient, clubId: UUID, invite: MutableState<ClubInvite?>) {
    // Replaces any invite created earlier, so only the newest one is shown.
    invite.value = api.createClubInvite(clubId)
}

/** Load the club's invites; keep the previous list if the request fails. */
internal suspend fun reloadClubInvites(api: SyncClient, clubId: UUID, invites: MutableState<List<ClubInviteRow>>) {
    // When the fetch throws, getOrElse returns the current list, so the state keeps what it had.
    invites.value = runCatching { api.fetchClubInvites(clubId) }.getOrElse { invites.value }
}

/** Change a club's target erg and store the result in [lastErgChange]. */
private suspend fun changeClubErg(api: SyncClient, clubId: UUID, choice: ErgChoice, lastErgChange: MutableState<ClubErgResult?>) {
    // The server's result is stored as returned, and ergDetail reads its converted count and erg
    // type.
    lastErgChange.value = api.setClubErg(clubId, choice.erg)
}

/** Bump the reload counter, then notify [onChanged]. */
private suspend fun bumpReloads(reloads: MutableState<Int>, onChanged: suspend () -> Unit) {
    // This two-argument form also awaits onChanged after bumping the counter. The reload lambda in
    // ClubAdminView uses the one-argument form below.
    reloads.value += 1
    onChanged()
}

/**
 * Only increments the counter. The LaunchedEffect keyed on it then relaunches and fetches again.
 */
private suspend fun bumpReloads(reloads: MutableState<Int>) { reloads.value = reloads.value + 1 }

// Shared, capture-free composable lambdas used by the club admin view.
object ClubAdminViewParts {
    /**
     * A large vertical gap for use as a LazyColumn item.
     */
    internal val itemGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(AppTheme.Spacing.lg))
    }

    /**
     * The "Requests to join" title in page title style.
     */
    internal val requestsTitle: @Composable () -> Unit = {
        AppText(
            text = "Requests to join",
            style = AppTheme.Typography.pageTitle
        )
    }

    /**
     * The empty state for when nobody is waiting, with the clock icon, filling the width and its
     * region.
     */
    internal val noRequests: @Composable () -> Unit = {
        EmptyStateView(
            icon = Lucide.Clock,
            title = "Nobody is waiting.",
            fillsRegion = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
