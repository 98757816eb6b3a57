package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppBackButton
import java.util.UUID

@Composable
private fun DetailPage(
    route: ClubRoute.Detail,
    env: ClubsEnvironment,
    onPush: (ClubRoute) -> Unit,
    onLeft: () -> Unit,
    back: () -> Unit,
) {
    val club = route.club
    // Keyed on club.id so a different club starts from Loading, with no activity and no removed
    // items; templates, reloads and confirmsLeave are not reset.
    var state by remember(club.id) { mutableStateOf<ClubDetailState>(ClubDetailState.Loading) }
    var templates by remember { mutableStateOf<List<WorkoutTemplate>>(emptyList()) }
    // Bumping this reruns the load effect; each admin action bumps it in its second block.
    var reloads by remember { mutableStateOf(0) }
    var activity by remember(club.id) { mutableStateOf<ClubActivity?>(null) }
    var confirmsLeave by remember { mutableStateOf(false) }
    var removed by remember(club.id) { mutableStateOf<List<ClubWorkoutItem>>(emptyList()) }
    val runner = rememberAdminRunner()
    val (ownResults, loadOwn) = rememberOwnResults(club.id, env.client)

    // Each load fails on its own; workouts and series keep what was already shown.
    LaunchedEffect(club.id, reloads) {
        val detail = runCatching { env.client.fetchClubDetail(club.id) }
        val workouts = runCatching { env.client.fetchClubWorkouts(club.id) }.getOrDefault(state.workouts)
        val series = runCatching { env.client.fetchClubSeries(club.id) }.getOrDefault(state.series)
        // The zone is recorded even when the detail fails, using the summary's zone.
        ClubZones.record(detail.getOrNull()?.timeZone ?: club.timeZone, club.id)
        state = detail.fold(
            onSuccess = { ClubDetailState.Loaded(it, workouts, series) },
            onFailure = { ClubDetailState.Failed(workouts, series) },
        )
        // A failed template load shows no templates rather than failing the page.
        templates = runCatching { env.myTemplates() }.getOrDefault(emptyList())
        activity = runCatching { env.client.fetchClubActivity(club.id) }.getOrNull()
    }

    // Until the detail has loaded, fall back to what the club summary knows.
    val detail = state.detail
    val isAdmin = if (detail != null) detail.isAdmin else club.role == "admin"
    // Before the detail loads, everyone counts as a non-owner, so Leave is offered.
    val isOwner = detail?.isOwner ?: false
    val context = ClubContext(
        isAdmin,
        detail?.timeZone,
        detail?.ergType ?: club.ergType,
        if (detail != null) detail.memberCount else club.memberCount,
        detail?.name ?: club.name,
        detail?.brandColour ?: club.brandColour,
    )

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

    val actions = object : ClubDetailActions {
        override fun openSeries(series: SeriesSummary) {
            onPush(ClubRoute.Series(club, series, context, state.workouts.filter { it.entry(series.id) != null }))
        }

        override fun openWorkout(workout: ClubWorkoutItem, seriesId: UUID?) {
            // series is null when seriesId is null or not among the loaded series.
            val series = state.series.firstOrNull { it.id == seriesId }
            // Siblings are the workouts with an entry in the same series, read from the state
            // current at the tap.
            val siblings = if (seriesId == null) {
                emptyList()
            } else {
                state.workouts.filter { it.entry(seriesId) != null }
            }
            onPush(ClubRoute.Workout(club, workout, context, series, siblings))
        }

        override fun openMembers() {
            onPush(ClubRoute.Members(club, state.detail, state.settled))
        }

        override fun postNewSession() {
            env.onPostNewSession(club)
        }

        override fun copyTemplate(template: WorkoutTemplate) {
            runner.run(
                { env.client.copyTemplateToClub(club.id, template) },
                { reloads += 1 },
            )
        }

        override fun removeWorkout(workout: ClubWorkoutItem) {
            runner.run(
                {
                    env.client.removeClubWorkout(club.id, workout.id)
                    // Added only after the remove call returns, so a thrown error leaves the list
                    // unchanged.
                    removed = removed + workout
                },
                { reloads += 1 },
            )
        }

        override fun restoreWorkout(workout: ClubWorkoutItem) {
            runner.run(
                {
                    env.client.restoreClubWorkout(club.id, workout.id)
                    // Matched by id, since a reload may hand back a different copy of the item.
                    removed = removed.filterNot { it.id == workout.id }
                },
                { reloads += 1 },
            )
        }

        override fun loadOwnResult(workoutId: UUID) {
            loadOwn(workoutId)
        }

        override val busy: Boolean
            get() = runner.busy
    }

    ClubDetailView(
        club,
        state,
        actions = actions,
        pb5kSeconds = env.pb5kSeconds(env.currentErg()),
        ownResults = ownResults,
        templates = templates,
        activity = activity,
        removed = if (isAdmin) removed else emptyList(),
    )

    if (confirmsLeave) {
        ClubAlert(
            "Leave ${context.name ?: club.name}?",
            null,
            "Leave club",
            { confirmsLeave = false },
            {
                // The alert closes before the leave starts; onLeft runs from the second block.
                confirmsLeave = false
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
