/*
 * Renders each page of the clubs navigation stack. ClubStackPage switches on the route and either
 * draws a back bar over an admin view or hands off to the detail, workout, leaderboard, series and
 * admin-series page composables. Those pages fetch through env.client inside LaunchedEffect blocks
 * keyed by club, workout or series id, and keep the results in remembered state. They move on by
 * calling onPush with a new route that carries the club and its ClubContext, or onReplaceTop with
 * a copy of the current route. Mutations go through an AdminRunner, whose completion lambda either
 * bumps a reload key or pops the page.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.appGround
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppDropdownMenu
import com.composables.icons.lucide.Ellipsis
import java.util.UUID
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.SyncError
import app.zenmerex.android.sync.isNotFound
import app.zenmerex.android.ui.live.LiveEventLinks
import app.zenmerex.android.ui.shared.AttemptsState
import app.zenmerex.android.domain.ErgType

/**
 * One page of the clubs stack: the AppBackButton (with the optional trailing
 * bar action) plus the destination view. Each destination view is rendered
 * from the caller's live model; `route` is the only source of truth.
 */
@Composable
internal fun ClubStackPage(
    route: ClubRoute,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    onPop: () -> Unit,
    onLeft: () -> Unit,
    modifier: Modifier = Modifier,
    backLabel: String? = null,
    onReplaceTop: (ClubRoute) -> Unit = {},
) {
    // Every branch puts its back bar above its view inside this one column, so a page is always
    // laid out as bar-then-content from the top start.
    Column(
        modifier = modifier.fillMaxSize().appGround(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only a handful of destinations get their own page composable. The rest build their bar
        // and view inline here, reading everything they need from the route and env.
        when (route) {
            is ClubRoute.Detail -> DetailPage(route, env, onPush, onLeft, onPop)
            is ClubRoute.Workout -> WorkoutPage(route, env, onPush, onPop)
            is ClubRoute.Board -> BoardPage(route, env, onPop)
            is ClubRoute.Series -> SeriesPage(route, env, onPush, onPop)
            is ClubRoute.Admin -> {
                // Admin pages pass an empty title to the back bar. The club colour prefers the
                // context's colour and falls back to the summary's brandColour. A pick from the
                // admin menu becomes a route through pushAdminDestination.
                AppBackButton("", onPop)
                ClubAdminView(
                    clubId = route.club.id,
                    clubName = route.club.name,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    onOpen = { destination ->
                        pushAdminDestination(onPush, route, destination)
                    },
                    onOpenUrl = env.onOpenUrl,
                )
            }
            is ClubRoute.AdminTimeZone -> {
                // route.current is the zone the view starts from. The view gets the client, so it
                // can send a change itself.
                AppBackButton("", onPop)
                ClubTimeZoneView(
                    route.club.id,
                    route.club.name,
                    route.current,
                    client = env.client,
                )
            }
            is ClubRoute.Members -> {
                // route.detail can be null when the page is opened before the club detail has
                // loaded. In that case the count comes from the summary, and admin means a role
                // equal to "admin". For example, a null detail with role "member" gives isAdmin
                // false.
                AppBackButton(route.club.name, onPop)
                val d = route.detail
                ClubMembersView(
                    clubId = route.club.id,
                    clubName = route.club.name,
                    members = d?.members,
                    memberCount = d?.memberCount ?: route.club.memberCount,
                    isAdmin = d?.isAdmin ?: (route.club.role == "admin"),
                    loaded = route.loaded,
                    client = env.client,
                )
            }
            is ClubRoute.AdminColour -> {
                // Like the time-zone page, this view starts from route.current and is given the
                // client to apply a change.
                AppBackButton("", onPop)
                ClubColourView(
                    route.club.id,
                    route.club.name,
                    route.current,
                    client = env.client,
                )
            }
            is ClubRoute.AdminPulse -> {
                // The pulse, history and invites views get only the id, name and client, so
                // whatever they show they load on their own.
                AppBackButton("", onPop)
                ClubPulseView(route.club.id, route.club.name, client = env.client)
            }
            is ClubRoute.AdminHistory -> {
                AppBackButton("", onPop)
                ClubHistoryView(route.club.id, route.club.name, client = env.client)
            }
            is ClubRoute.AdminInvites -> {
                AppBackButton("", onPop)
                ClubInvitesView(route.club.id, route.club.name, client = env.client)
            }
            is ClubRoute.AdminRequests -> {
                // The pending requests come from the admin destination that pushed this route, not
                // from a fetch made here.
                AppBackButton("", onPop)
                ClubRequestsView(
                    route.club.id,
                    route.club.name,
                    route.requests,
                    client = env.client,
                )
            }
            is ClubRoute.AdminSeriesList -> {
                // The + action only raises the creating flag; the list view
                // runs the create flow itself.
                var creating by remember { mutableStateOf(false) }
                // The bar's trailing slot holds the + button. Tapping it only sets the local
                // creating flag, which is passed down together with its setter.
                AppBackButton("", onPop) {
                    AppBarButton(
                        Lucide.Plus,
                        "New series",
                        onClick = { creating = true },
                    )
                }
                // A created series is pushed one level deeper, keeping this context's colour and
                // time zone.
                ClubSeriesListView(
                    clubId = route.club.id,
                    clubName = route.club.name,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    onOpenSeries = { series, workouts ->
                        pushAdminSeries(onPush, route, series, workouts)
                    },
                    creating = creating,
                    onCreatingChange = { creating = it },
                    defaultTimeZone = route.context.timeZone,
                )
            }
            is ClubRoute.AdminSeries -> AdminSeriesPage(route, env, onPop, onPop, onReplaceTop)
            is ClubRoute.AdminWorkouts -> {
                // Both the + bar action and the list's own new-workout entry
                // start a new session for this club.
                AppBackButton("", onPop) {
                    // This button and the list's own new-workout entry make the same call, so both
                    // start the same flow.
                    AppBarButton(
                        Lucide.Plus,
                        "New workout",
                        onClick = { env.onPostNewSession(route.club) },
                    )
                }
                // The list shows the workouts carried in the route and does no fetching here.
                // Opening one pushes an AdminWorkout route that keeps this list's context.
                ClubWorkoutsAdminList(
                    clubName = route.club.name,
                    workouts = route.workouts,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    onOpen = { w ->
                        pushAdminWorkout(onPush, route, w)
                    },
                    onNewWorkout = { env.onPostNewSession(route.club) },
                )
            }
            is ClubRoute.AdminWorkout -> {
                // The PB is looked up for the workout's own erg type. An applied edit stays on the
                // stack inside the route's edited field until the view reports it handled, at
                // which point the field is reset to null.
                AppBackButton("", onPop)
                ClubWorkoutAdminView(
                    clubId = route.club.id,
                    workout = route.workout,
                    clubName = route.club.name,
                    clubColour = route.context.colour ?: route.club.brandColour,
                    client = env.client,
                    onOpenUrl = env.onOpenUrl,
                    pb5kSeconds = env.pb5kSeconds(route.workout.ergType),
                    timeZone = route.context.timeZone,
                    onEdit = { edited ->
                        env.onEditClubWorkout(route.club, edited) { applied ->
                            // Stay on this workout, now carrying the applied edit.
                            replaceTopWithEdit(onReplaceTop, route, applied)
                        }
                    },
                    edited = route.edited,
                    onEditHandled = { clearTopEdit(onReplaceTop, route) },
                )
            }
        }
    }
}

/** Reason shown when a row can't be deleted: a row can only be deleted when it has no results. */
const val CANNOT_DELETE_REASON = "Has results \u2014 archive instead"

// Routing of club admin destinations, the bar menu with an overflow dropdown,
// and the loader that fetches results per id.

@Composable
private fun BarMenu(
    label: String,
    content: @Composable (close: () -> Unit) -> Unit
) {
    // Local open flag for the dropdown. The close lambda given to content resets it, so a menu
    // item can shut the menu before doing its work.
    var open by remember { mutableStateOf(false) }
    // Box anchors the dropdown to the top start of the ellipsis button.
    Box(contentAlignment = Alignment.TopStart) {
        AppBarButton(Lucide.Ellipsis, label, { open = true })
        AppDropdownMenu(open, { open = false }) {
            content { open = false }
        }
    }
}

/// Loads results into a shared map, fetching each id at most once per club.
@Composable
private fun rememberOwnResults(
    clubId: UUID,
    client: SyncClient
): Pair<Map<UUID, LeaderEntry>, (UUID) -> Unit> {
    // Both the map and the set are keyed by clubId, so switching club starts from an empty map and
    // a clean record of asked ids.
    val results = remember(clubId) { mutableStateMapOf<UUID, LeaderEntry>() }
    // asked is a plain set, not snapshot state, so adding to it causes no recomposition. Because
    // an id is added before its fetch runs, each id is asked for once while this club stays
    // remembered, whatever the fetch's outcome.
    val asked = remember(clubId) { mutableSetOf<UUID>() }
    // The launched loads belong to the composition, so they are cancelled when the caller leaves
    // it.
    val scope = rememberCoroutineScope()
    // Remembered against its inputs so callers get the same lambda across recompositions until the
    // club, client or scope changes.
    val load: (UUID) -> Unit = remember(asked, scope, client, clubId, results) {
        { id: UUID ->
            if (asked.add(id)) {
                // The fetch is handed the shared map to fill, so its result reaches every reader
                // of results.
                scope.launch { loadOwnResults(client, clubId, id, results) }
            }
        }
    }
    // Callers destructure the pair into the map to read and the loader to call per workout id.
    return results to load
}

/**
 * Pushes the page for a destination picked in the club admin menu.
 */
private fun pushAdminDestination(onPush: (ClubRoute) -> Unit, route: ClubRoute.Admin, dest: ClubAdminDestination) {
    // Each destination becomes its route. Members is pushed with its detail and loaded set to
    // true. Workouts and SeriesList keep the admin context so colour and time zone carry forward.
    // TimeZone and Colour carry their current value, and the remaining object destinations need
    // only the club.
    onPush(
        when (dest) {
            is ClubAdminDestination.Members -> ClubRoute.Members(route.club, dest.detail, true)
            is ClubAdminDestination.Requests -> ClubRoute.AdminRequests(route.club, dest.requests)
            is ClubAdminDestination.Workouts -> ClubRoute.AdminWorkouts(route.club, dest.workouts, route.context)
            ClubAdminDestination.SeriesList -> ClubRoute.AdminSeriesList(route.club, route.context)
            is ClubAdminDestination.TimeZone -> ClubRoute.AdminTimeZone(route.club, dest.current)
            is ClubAdminDestination.Colour -> ClubRoute.AdminColour(route.club, dest.current)
            ClubAdminDestination.Invites -> ClubRoute.AdminInvites(route.club)
            ClubAdminDestination.Pulse -> ClubRoute.AdminPulse(route.club)
            ClubAdminDestination.History -> ClubRoute.AdminHistory(route.club)
        }
    )
}

private fun clubStackPageCreating(creating: MutableState<Boolean>): Boolean = creating.value

private fun setClubStackPageCreating(creating: MutableState<Boolean>, value: Boolean) {
    creating.value = value
}

/**
 * Pushes the admin page of a series opened from the series list, with the list's club and context.
 */
private fun pushAdminSeries(onPush: (ClubRoute) -> Unit, route: ClubRoute.AdminSeriesList, series: SeriesSummary, workouts: List<ClubWorkoutItem>) {
    // The series page gets the workouts the list passed along, plus the list's club and context.
    onPush(ClubRoute.AdminSeries(route.club, series, workouts, route.context))
}

/**
 * Pushes the admin page of a workout picked in the workouts list, with the list's club and context.
 */
private fun pushAdminWorkout(onPush: (ClubRoute) -> Unit, route: ClubRoute.AdminWorkouts, item: ClubWorkoutItem) {
    onPush(ClubRoute.AdminWorkout(route.club, item, route.context))
}

private fun replaceTopWithEdit(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.AdminWorkout, draft: WorkoutTemplate) {
    // copy keeps club, workout and context, changing only edited. The replaced top therefore
    // reopens on the same workout carrying the draft.
    onReplaceTop(route.copy(edited = draft))
}

private fun clearTopEdit(onReplaceTop: (ClubRoute) -> Unit, route: ClubRoute.AdminWorkout) {
    // Replacing with edited set to null stops the route from handing the same edit to the view
    // again.
    onReplaceTop(route.copy(edited = null))
}

/**
 * Club detail page. One effect loads detail, workouts, series, the user's templates and weekly
 * activity, rerunning whenever reloads is bumped. A ClubContext is derived from whatever has
 * loaded. The actions object pushes child routes or runs mutations through the runner, and each
 * completed mutation bumps reloads.
 */
@Composable
private fun DetailPage(
    route: ClubRoute.Detail,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    onLeft: () -> Unit,
    back: () -> Unit,
) {
    val club = route.club
    // Kept as a holder rather than only delegated, so restoreWorkoutToClub can write the loaded
    // state directly. Keying it by club.id restarts it at Loading for another club.
    val stateHolder = remember(club.id) { mutableStateOf<ClubDetailState>(ClubDetailState.Loading) }
    var state by stateHolder
    var templates by remember { mutableStateOf<List<WorkoutTemplate>>(emptyList()) }
    // Used only as a key of the load effect. Every increment cancels any running load and starts
    // the whole sequence again.
    var reloads by remember { mutableStateOf(0) }
    // Reset to null when the club changes, and stays null if the activity fetch fails.
    var activity by remember(club.id) { mutableStateOf<ClubActivity?>(null) }
    var confirmsLeave by remember { mutableStateOf(false) }
    // Workouts removed during this visit, kept as a holder because the remove and restore helpers
    // update it outside composition.
    val removedHolder = remember(club.id) { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    val removed by removedHolder
    val runner = rememberAdminRunner()
    val (ownResults, loadOwn) = rememberOwnResults(club.id, env.client)

    // Each load fails on its own; workouts and series keep what was already shown.
    LaunchedEffect(club.id, reloads) {
        // The three fetches run one after another, each caught on its own. A failed workouts or
        // series fetch keeps the list already in state. For example, if a reload's workouts call
        // fails, the previous list stays. runCatching also catches cancellation, which is why
        // ensureActive checks follow before any state is written.
        val detail = runCatching { env.client.fetchClubDetail(club.id) }
        val workouts = runCatching { env.client.fetchClubWorkouts(club.id) }.getOrDefault(state.workouts)
        val series = runCatching { env.client.fetchClubSeries(club.id) }.getOrDefault(state.series)
        // A reload cancels this load; what the cancelled fetches caught is not shown.
        ensureActive()
        // The zone and erg come from the detail when it loaded, else from the summary. They are
        // recorded against this club's id before the state is set.
        ClubZones.record(detail.getOrNull()?.timeZone ?: club.timeZone, club.id)
        ClubErgs.record(detail.getOrNull()?.ergType ?: club.ergType, club.id)
        // The detail fetch alone decides Loaded versus Failed. Either way the workouts and series
        // gathered above are kept.
        state = detail.fold(
            onSuccess = { ClubDetailState.Loaded(it, workouts, series) },
            onFailure = { ClubDetailState.Failed(workouts, series) },
        )
        // Templates load only after the main state is set, so the page can show the club first.
        // Any failure yields an empty list.
        val mine = runCatching { env.myTemplates() }.getOrDefault(emptyList())
        ensureActive()
        templates = mine
        // Activity is fetched last. The ensureActive that follows stops a cancelled run from
        // overwriting activity set by a newer one.
        val week = runCatching { env.client.fetchClubActivity(club.id) }.getOrNull()
        ensureActive()
        activity = week
    }

    // Until the detail has loaded, fall back to what the club summary knows.
    val detail = state.detail
    // Until the detail arrives, admin rights come from the summary role, and isOwner counts as
    // false.
    val isAdmin = if (detail != null) detail.isAdmin else club.role == "admin"
    val isOwner = detail?.isOwner ?: false
    // Positional order is admin flag, time zone (null until the detail loads), erg type, member
    // count, name and brand colour. Every route pushed from this page carries this snapshot.
    val context = ClubContext(
        isAdmin,
        detail?.timeZone,
        detail?.ergType ?: club.ergType,
        if (detail != null) detail.memberCount else club.memberCount,
        detail?.name ?: club.name,
        detail?.brandColour ?: club.brandColour,
    )

    // The Admin item appears only for admins. The Leave item appears only for non-owners, is
    // disabled while the runner is busy, and opens a confirmation instead of leaving at once.
    AppBackButton("", back) {
        BarMenu("Manage this club") { close ->
            if (isAdmin) {
                ClubMenuItem("Admin club") {
                    close()
                    onPush(ClubRoute.Admin(club, context))
                }
            }
            if (!isOwner) {
                ClubMenuItem("Leave club", true, !runner.busy) {
                    close()
                    confirmsLeave = true
                }
            }
        }
    }

    // Rebuilt on each recomposition, so its methods read the current state when called rather than
    // the state at creation.
    val actions = object : ClubDetailActions {
        override fun openSeries(series: SeriesSummary) {
            // The series page receives only the club workouts that have an entry for this series
            // id.
            onPush(ClubRoute.Series(club, series, context, state.workouts.filter { it.entry(series.id) != null }))
        }

        // A null seriesId means no series and no siblings. An id missing from state.series still
        // filters siblings but passes a null series.
        override fun openWorkout(workout: ClubWorkoutItem, seriesId: UUID?) {
            val series = state.series.firstOrNull { it.id == seriesId }
            val siblings = if (seriesId == null) {
                emptyList()
            } else {
                state.workouts.filter { it.entry(seriesId) != null }
            }
            onPush(ClubRoute.Workout(club, workout, context, series, siblings))
        }

        override fun openMembers() {
            // Members opens with whatever detail is loaded, and with state.settled as its loaded
            // flag.
            onPush(ClubRoute.Members(club, state.detail, state.settled))
        }

        override fun postNewSession() {
            env.onPostNewSession(club)
        }

        // After the share succeeds, bumping reloads refetches the club so the copied workout shows
        // up.
        override fun copyTemplate(template: WorkoutTemplate) {
            runner.run(
                { copyTemplateToClub(env, club, template) },
                { reloads += 1 },
            )
        }

        // The helper records the workout in removed, and the reload that follows refetches the
        // club's list.
        override fun removeWorkout(workout: ClubWorkoutItem) {
            runner.run(
                { removeWorkoutFromClub(env, club, workout, removedHolder) },
                { reloads += 1 },
            )
        }

        // The restore writes the loaded state directly before the reload refetches.
        override fun restoreWorkout(workout: ClubWorkoutItem) {
            runner.run(
                { restoreWorkoutToClub(env, club, workout, stateHolder, removedHolder) },
                { reloads += 1 },
            )
        }

        override fun loadOwnResult(workoutId: UUID) {
            loadOwn(workoutId)
        }

        override val busy: Boolean
            get() = runner.busy
    }

    // The PB is looked up for the user's current erg. The removed list is passed only to admins,
    // everyone else gets an empty one.
    ClubDetailView(
        club,
        state,
        actions = actions,
        pb5kSeconds = env.pb5kSeconds(env.currentErg()),
        ownResults = ownResults,
        myTemplates = templates,
        activity = activity,
        removed = if (isAdmin) removed else emptyList(),
    )

    // The dialog title prefers the context name, falling back to the summary's.
    if (confirmsLeave) {
        ClubAlert(
            "Leave ${context.name ?: club.name}?",
            null,
            "Leave club",
            { confirmsLeave = false },
            {
                confirmsLeave = false
                // The dialog flag is cleared first. onLeft is handed to the runner only as the
                // completion of the leave call.
                runner.run(
                    { env.client.leaveClub(club.id) },
                    { onLeft() },
                )
            },
            true,
        )
    }
    AdminRunnerChrome(runner, club.name)
}

// State accessors used by the club detail page.
private fun readDetailState(stateHolder: MutableState<ClubDetailState>): ClubDetailState = stateHolder.value
private fun writeDetailState(stateHolder: MutableState<ClubDetailState>, state: ClubDetailState) { stateHolder.value = state }
private fun readTemplates(holder: MutableState<List<WorkoutTemplate>>): List<WorkoutTemplate> = holder.value
private fun writeTemplates(holder: MutableState<List<WorkoutTemplate>>, list: List<WorkoutTemplate>) { holder.value = list }
private fun readActivity(holder: MutableState<ClubActivity>): ClubActivity = holder.value
private fun writeActivity(holder: MutableState<ClubActivity>, activity: ClubActivity) { holder.value = activity }
private fun readConfirmsLeave(holder: MutableState<Boolean>): Boolean = holder.value
private fun writeConfirmsLeave(holder: MutableState<Boolean>, confirms: Boolean) { holder.value = confirms }
private fun readRemoved(holder: MutableState<List<ClubWorkoutItem>>): List<ClubWorkoutItem> = holder.value
private fun writeRemoved(holder: MutableState<List<ClubWorkoutItem>>, list: List<ClubWorkoutItem>) { holder.value = list }

private fun onAdminClick(close: () -> Unit, onPush: (ClubRoute) -> Unit, club: ClubSummary, context: ClubContext) { close(); onPush(ClubRoute.Admin(club, context)) }

// Dismisses the leave confirmation, then leaves the club and reports back once done.
private fun runLeave(runner: AdminRunner, confirmsLeave: MutableState<Boolean>, env: ClubsEnvironment, club: ClubSummary, onLeft: () -> Unit) {
    writeConfirmsLeave(confirmsLeave, false)
    runner.run({ env.client.leaveClub(club.id) }, { onLeft() })
}

// Club workout screen: loads live links, leaderboard, attempts, series and sibling workouts,
// and offers admins a menu for managing the workout.
@Composable
private fun WorkoutPage(
    route: ClubRoute.Workout,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    back: () -> Unit,
) {
    // All state below is keyed by workout id, so moving to a neighbour workout starts fresh apart
    // from the seeds taken from its route.
    val club = route.club
    val workout = route.workout
    val board = remember(workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    val attempts = remember(workout.id) { mutableStateOf<AttemptsState>(AttemptsState.Loading) }
    // Seeded from the route. The third effect fetches these only when the seed is missing.
    val series = remember(workout.id) { mutableStateOf(route.series) }
    val siblings = remember(workout.id) { mutableStateOf(route.seriesWorkouts) }
    val (own, loadOwn) = rememberOwnResults(club.id, env.client)
    val liveLinks = remember(workout.id) { mutableStateOf<LiveEventLinks?>(null) }

    // Grand-prix rounds skip the live lookup. A failed fetch gives LiveEventLinks.of(null).
    LaunchedEffect(workout.id) {
        if (workout.isGrandPrix) return@LaunchedEffect
        liveLinks.value = LiveEventLinks.of(runCatching { env.client.fetchLiveOpen(workout.id) }.getOrNull())
    }

    // The board and then the attempts load in sequence in one effect. A not-found SyncError hides
    // the board, and any other error marks it failed.
    LaunchedEffect(workout.id) {
        // A grand-prix round's leaderboard is not requested per workout.
        board.value = if (workout.isGrandPrix) LeaderboardState.Hidden
        else runCatching { env.client.fetchClubLeaderboard(club.id, workout.id) }.fold(
            onSuccess = { LeaderboardState.Loaded(it) },
            onFailure = {
                if (it is SyncError && it.isNotFound) LeaderboardState.Hidden
                else LeaderboardState.Failed()
            },
        )
        // Attempts are fetched only after the board has settled, and any failure maps to
        // AttemptsState.Failed.
        attempts.value = runCatching { env.client.fetchClubWorkoutHistory(club.id, workout.id) }.fold(
            onSuccess = { AttemptsState.Loaded(it.attempts) },
            onFailure = { AttemptsState.Failed },
        )
    }
    LaunchedEffect(workout.id) {
        // The series id comes from the route's series, else from the workout. With neither,
        // nothing is fetched.
        val id = route.series?.id ?: workout.seriesId ?: return@LaunchedEffect
        if (series.value == null) {
            series.value = runCatching { env.client.fetchClubSeries(club.id) }.getOrNull()?.firstOrNull { it.id == id }
        }
        if (siblings.value.isEmpty()) {
            siblings.value = runCatching { env.client.fetchClubWorkouts(club.id) }.getOrDefault(emptyList())
        }
    }

    // Only admins get a trailing menu. For anyone else it is null and the bar shows no action.
    val menu: (@Composable () -> Unit)? = if (route.context.isAdmin) {
        {
            BarMenu("Manage this workout") { close ->
                ClubMenuItem(
                    "Admin workout",
                    onClick = {
                        close()
                        onPush(ClubRoute.AdminWorkout(club, workout, route.context))
                    },
                )
            }
        }
    } else null

    AppBackButton("", onBack = back, trailingContent = menu)

    // onOpenNeighbour forwards the loaded series and siblings, so the next workout page starts seeded and
    // skips those fetches.
    ClubWorkoutView(
        clubId = club.id,
        workout = workout,
        board = board.value,
        attempts = attempts.value,
        clubName = route.context.name ?: club.name,
        clubColour = route.context.colour ?: club.brandColour,
        clubHasImage = club.hasImage,
        memberCount = route.context.memberCount ?: club.memberCount,
        pb5kSeconds = env.pb5kSeconds(workout.ergType ?: env.currentErg()),
        onOpenBoard = remember(onPush, club, workout) {
            { onPush(ClubRoute.Board(club, workout)) }
        },
        series = series.value,
        seriesWorkouts = siblings.value,
        isAdmin = route.context.isAdmin,
        myName = env.myName(),
        showsClub = true,
        ownResults = own,
        timeZone = route.context.timeZone,
        clubErgType = route.context.ergType,
        currentErg = env.currentErg(),
        onStart = env.onStartWorkout,
        onOpenNeighbour = remember(onPush, route, series, siblings) {
            { item ->
                onPush(
                    ClubRoute.Workout(
                        club = route.club,
                        workout = item,
                        context = route.context,
                        series = series.value,
                        seriesWorkouts = siblings.value,
                    )
                )
            }
        },
        onLoadOwnResult = loadOwn,
        liveLinks = liveLinks.value,
        onWatchLive = env.onOpenUrl,
    )
}

/**
 * Full leaderboard for one workout, loaded once per workout id. Unlike the workout page, every
 * error here, including not-found, ends in Failed.
 */
@Composable
private fun BoardPage(
    route: ClubRoute.Board,
    env: ClubsEnvironment,
    back: () -> Unit,
) {
    var board by remember(route.workout.id) { mutableStateOf<LeaderboardState>(LeaderboardState.Loading) }
    // Any failure while fetching the leaderboard ends in the failed state.
    LaunchedEffect(route.workout.id) {
        board = runCatching { env.client.fetchClubLeaderboard(route.club.id, route.workout.id) }
            .fold({ LeaderboardState.Loaded(it) }, { LeaderboardState.Failed() })
    }
    AppBackButton("", back)
    // The member count comes from the club summary in the route, not from a loaded detail.
    ClubWorkoutLeaderboardView(
        route.workout,
        board,
        clubName = route.club.name,
        memberCount = route.club.memberCount,
        pb5kSeconds = env.pb5kSeconds(route.workout.ergType ?: env.currentErg()),
    )
}

// ---- Series board -------------------------------------------

@Composable
private fun SeriesPage(route: ClubRoute.Series, env: ClubsEnvironment, onPush: (ClubRoute) -> Unit, back: () -> Unit) {
    val club = route.club
    val seriesId = route.series.id
    // Reset to Loading whenever the series id changes.
    var state by remember(seriesId) {
        mutableStateOf<SeriesBoardState>(SeriesBoardState.Loading)
    }
    // Club workouts, seeded from the route's list; fetched here only when that list is empty.
    var workouts by remember(seriesId) { mutableStateOf(route.workouts) }
    val (ownResults, loadOwn) = rememberOwnResults(route.club.id, env.client)
    // The board loads first. A null result from a failed fetch becomes Failed.
    LaunchedEffect(seriesId) {
        val board = runCatching { env.client.fetchSeriesBoard(club.id, route.series.id) }.getOrNull()
        state = if (board != null) SeriesBoardState.Loaded(board.rows, board.series) else SeriesBoardState.Failed
        // The club's workouts are fetched only when the route brought none. A failure leaves the
        // list empty.
        if (workouts.isNotEmpty()) return@LaunchedEffect
        workouts = runCatching { env.client.fetchClubWorkouts(club.id) }.getOrElse { emptyList() }
    }
    // Prefer the series summary from the loaded board, else the route's.
    val summary = state.series ?: route.series
    AppBackButton("", back)
    // The view gets the route's series. The workout it opens gets the board's summary when loaded,
    // plus only those workouts that have an entry for this series.
    ClubSeriesView(
        series = route.series,
        state = state,
        workouts = workouts,
        ownResults = ownResults,
        clubName = route.context.name ?: club.name,
        clubColour = route.context.colour ?: club.brandColour,
        timeZone = route.context.timeZone,
        pb5kSeconds = env.pb5kSeconds(env.currentErg()),
        isAdmin = route.context.isAdmin,
        onOpenWorkout = { w ->
            onPush(ClubRoute.Workout(club, w, route.context, summary, workouts.filter { it.entry(route.series.id) != null }))
        },
        onLoadOwnResult = loadOwn,
    )
}

/**
 * Admin page for one series. A bar menu opens the details sheet, archives the series, or asks to
 * confirm a delete. The page body gets a refresh key that is bumped after each details save. A
 * workout created for the series replaces the top route via a copy with created set, and is
 * cleared once the body reports it placed.
 */
@Composable
private fun AdminSeriesPage(
    route: ClubRoute.AdminSeries,
    env: ClubsEnvironment,
    onPop: () -> Unit,
    back: () -> Unit,
    onReplaceTop: (ClubRoute) -> Unit,
) {
    val club = route.club
    // One runner serves the menu actions and the page body, so busy from either disables the menu
    // items.
    val runner = rememberAdminRunner()
    // These flags are remembered without a key. They are set only from the bar menu and cleared by
    // their dialog or sheet.
    val confirmsDelete = remember { mutableStateOf(false) }
    val editingDetails = remember { mutableStateOf(false) }
    // Latest details saved from the sheet; starts over when the series changes.
    var saved by remember(route.series.id) { mutableStateOf<SeriesSummary?>(null) }
    /** Bumped after a details save; passed to the page as its refresh key. */
    var refreshKey by remember { mutableStateOf(0) }
    AppBackButton(
        title = "",
        onBack = back,
        trailingContent = {
            BarMenu("Manage this series") { onDismiss ->
                AdminSeriesMenuContent(
                    runner, env, club, route, onPop,
                    editingDetails,
                    confirmsDelete,
                    onDismiss,
                )
            }
        },
    )
    // The confirm lambda comes from confirmDeleteSeries, built on each recomposition from the
    // current route.
    if (confirmsDelete.value) {
        // confirmDeleteSeries clears the dialog flag itself, as dismissing does.
        ClubAlert(
            title = "Delete ${route.series.name}?",
            message = "The series goes for good. Its workouts stay in the club.",
            confirmLabel = "Delete",
            onConfirm = confirmDeleteSeries(runner, confirmsDelete, env, club, route, onPop),
            onDismiss = { confirmsDelete.value = false },
            destructive = true,
        )
    }
    // onPick replaces the top with a route whose created field holds the new workout.
    // onCreatedPlaced replaces it again with created set to null.
    ClubSeriesAdminPage(
        clubId = club.id,
        clubName = club.name,
        seeded = route.series,
        initialWorkouts = route.workouts,
        colour = route.context.colour ?: club.brandColour,
        client = env.client,
        runner = runner,
        zone = route.context.timeZone,
        refreshKey = refreshKey,
        onPick = createWorkoutForSeries(env, club, route, onReplaceTop),
        created = route.created,
        onCreatedPlaced = clearWorkout(route, onReplaceTop),
    )
    // The sheet starts from the last saved details when there are any. A second edit therefore
    // begins from the first edit's result rather than the route's original summary.
    if (editingDetails.value) {
        SeriesDetailsSheet(
            clubId = club.id,
            series = saved ?: route.series,
            client = env.client,
            onDismiss = { editingDetails.value = false },
            onSaved = { updated ->
                saved = updated
                refreshKey++
            },
        )
    }
}

// Entries of the bar menu on the admin series page.
@Composable
private fun AdminSeriesMenuContent(
    runner: AdminRunner,
    env: ClubsEnvironment,
    club: ClubSummary,
    route: ClubRoute.AdminSeries,
    onPop: () -> Unit,
    editingDetails: MutableState<Boolean>,
    confirmsDelete: MutableState<Boolean>,
    close: () -> Unit,
) {
    // Every entry closes the menu first. The two action entries are disabled while the runner is
    // busy.
    ClubMenuItem("Name and description", enabled = !runner.busy, onClick = {
        close()
        editingDetails.value = true
    })
    // Archiving runs on the runner, and the page pops once the call completes.
    ClubMenuItem(
        "Archive series",
        enabled = !runner.busy,
        onClick = {
            close()
            runner.run({ env.client.archiveSeries(club.id, route.series.id) }, { onPop() })
        },
    )
    // When the series can't be deleted, the entry's title carries the reason, it is not marked
    // destructive, and it stays disabled. For example, canDelete false gives "Delete series — Has
    // results — archive instead".
    val canDelete = route.series.canDelete
    ClubMenuItem(
        title = if (canDelete) "Delete series" else "Delete series — $CANNOT_DELETE_REASON",
        destructive = canDelete,
        enabled = canDelete && !runner.busy,
        onClick = { close(); confirmsDelete.value = true },
    )
}

/**
 * Returns a lambda rather than acting, so the alert can call it. The lambda closes the dialog and
 * then deletes the series on the runner, popping when done.
 */
private fun confirmDeleteSeries(
    runner: AdminRunner,
    confirmsDelete: MutableState<Boolean>,
    env: ClubsEnvironment,
    club: ClubSummary,
    route: ClubRoute.AdminSeries,
    onPop: () -> Unit,
): () -> Unit = {
    confirmsDelete.value = false
    runner.run({ env.client.deleteSeries(club.id, route.series.id) }, { onPop() })
}

/**
 * The made workout replaces the top route rather than being pushed.
 */
private fun createWorkoutForSeries(env: ClubsEnvironment, club: ClubSummary, route: ClubRoute.AdminSeries, onReplaceTop: (ClubRoute) -> Unit) = { erg: ErgType ->
    env.onCreateClubWorkout(club, erg) { made ->
        onReplaceTop(route.copy(created = made))
    }
}

/**
 * Returns the lambda that resets the route's created field, so the body sees the created workout
 * only once.
 */
private fun clearWorkout(route: ClubRoute.AdminSeries, onReplaceTop: (ClubRoute) -> Unit) = {
    onReplaceTop(route.copy(created = null))

}

/** Shares one of the user's templates into this club. */
internal suspend fun copyTemplateToClub(
    env: ClubsEnvironment,
    club: ClubSummary,
    template: WorkoutTemplate,
) {
    // Only the template's id is sent, along with the club id.
    env.client.shareWorkoutToClub(club.id, template.id)
}

private suspend fun removeWorkoutFromClub(env: ClubsEnvironment, club: ClubSummary, workout: ClubWorkoutItem,
                                          removed: MutableState<List<ClubWorkoutItem>>) {
    // The server call comes first. If it throws, the local removed list is left unchanged.
    env.client.removeClubWorkout(club.id, workout.id)
    // Any earlier entry with the same id is dropped before appending, so removing twice leaves one
    // entry, placed at the end.
    removed.value = removed.value.filterNot { it.id == workout.id } + workout
}

private suspend fun restoreWorkoutToClub(env: ClubsEnvironment, club: ClubSummary, workout: ClubWorkoutItem,
                                         state: MutableState<ClubDetailState>,
                                         removed: MutableState<List<ClubWorkoutItem>>) {
    // The restored item returned by the server is merged into the loaded list. If the state is not
    // Loaded, only the removed list changes.
    val back = env.client.restoreClubWorkout(club.id, workout.id)
    (state.value as? ClubDetailState.Loaded)?.let { l ->
        state.value = l.copy(workouts = reinserting(back, l.workouts))
    }
    removed.value = removed.value.filterNot { it.id == workout.id }
}

/** Fetch the web link for a path and open it; failures are ignored. */
private suspend fun openWebLink(env: ClubsEnvironment, path: String) {
    // Only a successful lookup opens the URL, and a failed lookup does nothing.
    runCatching { env.client.webLink(path) }.onSuccess { env.onOpenUrl(it) }
}
