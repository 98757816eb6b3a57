/*
 * Builds the club admin sub-screens for time zone, invites, history and pulse as lazy lists that
 * share one page head with the club name over the title. Each screen keys its remembered state on
 * clubId, so opening another club starts fresh, and fetches through the optional SyncClient; with
 * no client nothing is fetched. History is paged by loadClubHistoryPage, which writes into
 * MutableState holders the composable owns, so the first load and the Older row share one path.
 * Time zone taps go through an admin runner that disables the rows while busy and then calls
 * onChanged.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.CompletionDisplay
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubHistoryEntry
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandHeader
import app.zenmerex.android.ui.shared.bandedPlainRow
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuPageHead
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.History
import com.composables.icons.lucide.Lucide
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.launch

/** Fetches the next history page; on success appends its entries and advances the page. */
private suspend fun loadClubHistoryPage(
    api: SyncClient,
    clubId: UUID,
    pageState: MutableState<Int>,
    entriesState: MutableState<List<ClubHistoryEntry>>,
    olderState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
) {
    // Delegates over the caller's holders, so each write here updates the composable's state
    // directly.
    var page by pageState
    var entries by entriesState
    var older by olderState
    var loading by loadingState

    // page counts pages already loaded, so from the initial 0 the first call asks for page 1 and,
    // on success, page becomes 1.
    val nextPage = page + 1
    // Any exception becomes null, so a failed fetch leaves entries, older and page unchanged and
    // the next try asks for the same page.
    val result = runCatching { api.fetchClubHistory(clubId, nextPage) }.getOrNull()
    if (result != null) {
        entries = entries + result.entries
        older = result.older
        page++
    }
    // Cleared on success and failure alike, so the spinner is replaced by the list, the empty
    // message or the Older row.
    loading = false
}

/** The club's name over the page title. */
private fun LazyListScope.adminPageHead(clubName: String, title: @Composable () -> Unit) {
    // The key "head" is fixed, so this can be added only once per list.
    menuPageHead("head") {
        Column {
            AppText(clubName, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.textSecondary)
            title()
        }
    }
}

/** Every region/city zone, the club's marked; a tap sets it. */
@Composable
fun ClubTimeZoneView(
    clubId: UUID,
    clubName: String,
    current: String,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    // The same runner is handed to AdminRunnerChrome below; its busy flag disables every zone row
    // while a change runs.
    val runner = rememberAdminRunner()
    // Reset to current only when clubId changes, not when current changes; it moves only after
    // setClubTimeZone returns inside the runner block.
    var chosen by remember(clubId) { mutableStateOf(current) }
    // Keeps IDs with a slash and drops the Etc/ and SystemV/ families, so "UTC" and "Etc/GMT+5"
    // are left out and "Europe/London" stays.
    val zones = remember { ZoneId.getAvailableZoneIds().filter { '/' in it && !it.startsWith("Etc/") && !it.startsWith("SystemV/") }.sorted() }
    LazyColumn(modifier.appBandedList()) {
        adminPageHead(clubName) { AppText("Time zone", style = AppTheme.Typography.pageTitle) }
        bandedPlainRow("footnote", zebra = false) { ClubAdminMoreParts.timeZoneFootnote() }
        zones.forEachIndexed { i, zone ->
            bandedRow("zone-$zone", first = i == 0) {
                // Underscores read as spaces, so "America/New_York" shows as "America/New York";
                // the tick marks only the chosen zone.
                ClubSettingRow(
                    zone.replace('_', ' '), Lucide.Globe, value = if (zone == chosen) "✓" else null,
                    accessory = ClubRowAccessory.None, enabled = !runner.busy,
                ) { client?.let { api -> runner.run({ api.setClubTimeZone(clubId, zone); chosen = zone }, onChanged) } }
            }
        }
    }
    AdminRunnerChrome(runner, clubName)
}

/** What became of an invite: used, open until its day, or expired. */
internal fun inviteStatus(invite: ClubInviteRow, schedule: ClubSchedule): String = when {
    invite.redeemedBy != null -> "Used by ${invite.redeemedBy}"
    invite.isOpen -> "Open" + (invite.expiresAt?.let { " · expires ${inviteExpiryDay(it, schedule)}" } ?: "")
    else -> "Expired"
}

/**
 * Loads the club's invites once per clubId and lists each with its status line.
 */
@Composable
fun ClubInvitesView(clubId: UUID, clubName: String, modifier: Modifier = Modifier, client: SyncClient? = null) {
    // Kept as a holder, not a delegate, because the holder itself is passed to reloadClubInvites.
    val invites = remember(clubId) { mutableStateOf<List<ClubInviteRow>>(emptyList()) }
    var loaded by remember(clubId) { mutableStateOf(false) }
    val schedule = remember(clubId) { ClubSchedule.of(clubId, null) }
    LaunchedEffect(clubId) {
        client?.let { reloadClubInvites(it, clubId, invites) }
        // Set even with no client, so the empty state moves from the spinner to the no-invites
        // message.
        loaded = true
    }
    LazyColumn(modifier.appBandedList()) {
        adminPageHead(clubName) { ClubAdminMoreParts.invitesTitle() }
        if (invites.value.isEmpty()) {
            item("state") { if (loaded) ClubAdminMoreParts.noInvites() else ClubAdminMoreParts.loadingSpinner() }
        }
        invites.value.forEachIndexed { i, invite ->
            bandedPlainRow("invite-${invite.id}", first = i == 0, divider = i > 0) {
                AppText(inviteStatus(invite, schedule), style = AppTheme.Typography.subheadline)
            }
        }
    }
}

/** The club's audit log, newest first, a page at a time. */
@Composable
fun ClubHistoryView(clubId: UUID, clubName: String, modifier: Modifier = Modifier, client: SyncClient? = null, now: Instant = Instant.now()) {
    val page = remember(clubId) { mutableStateOf(0) }
    val entries = remember(clubId) { mutableStateOf<List<ClubHistoryEntry>>(emptyList()) }
    val older = remember(clubId) { mutableStateOf(false) }
    // True only when a client exists, so with no client the screen goes straight to the empty
    // message instead of a spinner.
    val loading = remember(clubId) { mutableStateOf(client != null) }
    val schedule = remember(clubId) { ClubSchedule.of(clubId, null) }
    val scope = rememberCoroutineScope()
    // Loads the first page once per clubId; later pages come from the Older row on scope.
    LaunchedEffect(clubId) { client?.let { loadClubHistoryPage(it, clubId, page, entries, older, loading) } }
    LazyColumn(modifier.appBandedList()) {
        adminPageHead(clubName) { ClubAdminMoreParts.historyTitle() }
        entries.value.forEachIndexed { i, e ->
            bandedPlainRow("entry-$i", first = i == 0, divider = i > 0) {
                Column {
                    AppText(e.text, style = AppTheme.Typography.subheadline)
                    // Joins actor and moment with " · " after dropping whichever is null, so an
                    // entry with no actor shows only its time.
                    AppText(listOfNotNull(e.actor, schedule.moment(e.at, now)).joinToString(" · "), style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                }
            }
        }
        when {
            loading.value -> item("loading") { ClubAdminMoreParts.loadingSpinner() }
            entries.value.isEmpty() -> item("empty") { ClubAdminMoreParts.noHistory() }
            older.value && client != null -> bandedRow("older") {
                ClubSettingRow("Older", Lucide.History, accessory = ClubRowAccessory.None) {
                    // Set before launching, so the next recomposition swaps the Older row for the
                    // spinner.
                    loading.value = true
                    scope.launch { loadClubHistoryPage(client, clubId, page, entries, older, loading) }
                }
            }
        }
    }
}

/** Who rows this week and how each live series stands, from the club's activity and series. */
@Composable
fun ClubPulseView(clubId: UUID, clubName: String, modifier: Modifier = Modifier, client: SyncClient? = null, now: Instant = Instant.now()) {
    // Activity and series are held as one pair, null until both fetches succeed.
    var pulse by remember(clubId) { mutableStateOf<Pair<ClubActivity, List<SeriesSummary>>?>(null) }
    var failed by remember(clubId) { mutableStateOf(false) }
    val schedule = remember(clubId) { ClubSchedule.of(clubId, null) }
    LaunchedEffect(clubId) {
        // With no client failed stays false, so the spinner stays up.
        val api = client ?: return@LaunchedEffect
        // The fetches run one after the other in one runCatching, so if either throws, nothing
        // partial is shown and failed is set.
        runCatching { api.fetchClubActivity(clubId) to api.fetchClubSeries(clubId) }
            .onSuccess { pulse = it }.onFailure { failed = true }
    }
    LazyColumn(modifier.appBandedList()) {
        adminPageHead(clubName) { AppText("Pulse", style = AppTheme.Typography.pageTitle) }
        // Until pulse is set, a single state item shows the error or spinner and the builder
        // returns before any band.
        val (activity, series) = pulse ?: run {
            item("state") { if (failed) ClubAdminMoreParts.pulseLoadFailed() else ClubAdminMoreParts.loadingSpinner() }
            return@LazyColumn
        }
        bandHeader("Who rows", activity.week?.let { schedule.weekDates(it) }, "band-rows")
        activity.week?.let { w -> bandedPlainRow("week", first = true) { AppText(schedule.weekFigures(w), style = AppTheme.Typography.subheadline) } }
        activity.top.orEmpty().forEachIndexed { i, row ->
            bandedPlainRow("top-${row.userId}", first = activity.week == null && i == 0, divider = true) {
                AppText("${row.name} · ${row.sessions} · ${row.metersStr}", style = AppTheme.Typography.subheadline)
            }
        }
        // Only series that SeriesGroup.of puts in Running at now get rows, while seriesValue is
        // given the whole list.
        val running = series.filter { SeriesGroup.of(it, now) == SeriesGroup.Running }
        bandHeader("How the series stand", seriesValue(series, now), "band-series")
        running.forEachIndexed { i, s ->
            bandedPlainRow("series-${s.id}", first = i == 0, divider = i > 0) {
                Column {
                    AppText(s.name, style = AppTheme.Typography.subheadline)
                    // Shows openedCount when present, else workoutCount.
                    AppText("${s.openedCount ?: s.workoutCount} out · club ${CompletionDisplay.percent(s.clubAverage)}", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                }
            }
        }
    }
}
