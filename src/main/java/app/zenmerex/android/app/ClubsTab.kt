/*
 * Shows one of three screens on the clubs tab, in order of precedence: the workout builder while a
 * build is pending, then the club page on top of the route stack when the stack is non-empty, else
 * the list of clubs and asks. A join sheet can lie over any of them. It redeems invite tokens,
 * whether pasted as links or handed over through the clubs model's invite state, or else joins by
 * code. The route stack, the sheet flags and the pending build live in remembered state, and the
 * stack is reset whenever the realm changes.
 */
package app.zenmerex.android.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.stubs.signin.SignInStandIn
import app.zenmerex.android.ui.builder.BuilderView
import app.zenmerex.android.ui.clubs.ClubRoute
import app.zenmerex.android.ui.clubs.ClubStackPage
import app.zenmerex.android.ui.clubs.ClubsEnvironment
import app.zenmerex.android.ui.clubs.ClubsView
import app.zenmerex.android.ui.clubs.JoinClubSheet
import java.time.Instant
import kotlinx.coroutines.launch

/** The builder open for a club workout: a new one when [initial] is null; [use] takes what it saves. */
private class ClubWorkoutBuild(val initial: WorkoutTemplate?, val use: suspend (WorkoutTemplate) -> Unit)

/** The Clubs tab: my clubs and asks, joining by code or invite link, then the club's own stack of pages. */
@Composable
internal fun ClubsTab(app: AppObjects, onStart: (WorkoutTemplate, EffortAdjustment) -> Unit) {
    val settings by app.settings.current
    val realm by app.realm
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Keyed on the realm, so switching backend or member drops any open club pages.
     */
    val stack = remember(realm) { mutableStateOf<List<ClubRoute>>(emptyList()) }
    val joining = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val asked = remember { mutableStateOf(false) }
    val attempts = remember { mutableIntStateOf(0) }
    val building = remember { mutableStateOf<ClubWorkoutBuild?>(null) }
    /**
     * The invite and code joins are handed this to show a club, and setting the stack also closes
     * the join sheet.
     */
    val replace: (List<ClubRoute>) -> Unit = { stack.value = it; joining.value = false }
    val invite = app.clubs.invite.value
    /**
     * Runs once for each new invite token: it opens the sheet, redeems the token, then clears it.
     * Clearing runs this effect again with null, which returns at once.
     */
    LaunchedEffect(invite) {
        if (invite == null) return@LaunchedEffect
        joining.value = true
        redeemInvite(busy, failure, realm, invite, app.clubs, replace, attempts)
        app.clubs.invite.value = null
    }
    /**
     * Rebuilt only when the realm changes. The lambdas read benchmark, erg and template state when
     * they are called, not when the environment is built.
     */
    val env = remember(realm) {
        ClubsEnvironment(
            client = realm.client,
            onOpenUrl = { openInBrowser(context, it) },
            pb5kSeconds = { app.benchmarks.pb5kSeconds.value },
            currentErg = { app.session.connectedErgType.value },
            myTemplates = { realm.templates.all() },
            myName = NoMemberName,
            onPostNewSession = { club ->
                building.value = ClubWorkoutBuild(null) { saveClubWorkout(realm, club, it, ClubAuthoring(null)) }
            },
            onStartWorkout = { template, effort -> onStart(template, effort ?: EffortAdjustment(1.0)) },
            onEditClubWorkout = { _, edited, applied ->
                building.value = ClubWorkoutBuild(edited) { applied(it.copy(updatedAt = Instant.now())) }
            },
            onCreateClubWorkout = { club, erg, made ->
                building.value = ClubWorkoutBuild(null) { saveClubWorkout(realm, club, it.copy(ergType = erg), ClubAuthoring(made)) }
            },
        )
    }
    val routes = stack.value
    val build = building.value
    /**
     * A pending build hides both the club pages and the list, but the stack is kept, so closing
     * the builder returns to the same page.
     */
    if (build != null) {
        // The builder stays open until the backend has the workout, so the club page shown next loads it.
        BuilderView(build.initial, onSave = { scope.launch { build.use(it); building.value = null } }, onCancel = { building.value = null })
    } else if (routes.isNotEmpty()) {
        // backLabel is the club name of the route beneath the top one; with a single route,
        // lastIndex - 1 is -1 and getOrNull gives null. Leaving a club empties the stack and
        // reloads the list, ignoring a failed reload.
        ClubStackPage(
            route = routes.last(), env = env,
            onPush = { stack.value = stack.value + it },
            onPop = { stack.value = stack.value.dropLast(1) },
            onLeft = { stack.value = emptyList(); scope.launch { runCatching { app.clubs.refresh() } } },
            backLabel = routes.getOrNull(routes.lastIndex - 1)?.club?.name,
            onReplaceTop = { stack.value = stack.value.dropLast(1) + it },
        )
    } else {
        ClubsView(
            clubs = app.clubs.clubs.value, pending = app.clubs.pending.value, signedIn = settings.memberToken != null,
            onOpen = { stack.value = listOf(ClubRoute.Detail(it)) },
            onJoin = { joining.value = true; asked.value = false; failure.value = null },
            onSignIn = { app.signIn(SignInStandIn.createAccount()) },
        )
    }
    if (joining.value) {
        // A failed invite starts the sheet afresh.
        key(attempts.intValue) {
            JoinClubSheet(busy.value, failure.value, asked.value, onJoin = { text ->
                scope.launch {
                    // Text holding /invite/ is taken as a link, and everything after that marker
                    // is the token, so "…/invite/abc" gives "abc". Text without the marker yields
                    // an empty token and is tried as a join code instead.
                    val token = text.trim().substringAfter("/invite/", "")
                    if (token.isNotEmpty()) redeemInvite(busy, failure, realm, token, app.clubs, replace, attempts)
                    else {
                        joinClubWithCode(busy, failure, realm, text.trim(), app.clubs, replace, asked)
                        // An ask shows at once as a waiting row in the list behind the sheet.
                        if (asked.value) runCatching { app.clubs.refresh() }
                    }
                }
            }, onDismiss = { joining.value = false })
        }
    }
}
