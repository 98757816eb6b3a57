package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppBackButton

/**
 * Series admin screen: back bar with a manage menu, the series page, and an optional delete alert
 * and details sheet drawn over it.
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
    val runner = rememberAdminRunner()
    var confirmsDelete by remember { mutableStateOf(false) }
    var editingDetails by remember { mutableStateOf(false) }
    // Latest details saved from the sheet; starts over when the series changes.
    var saved by remember(route.series.id) { mutableStateOf<SeriesSummary?>(null) }
    /** Bumped after a details save; passed to the page as its refresh key. */
    var refreshKey by remember { mutableStateOf(0) }
    AppBackButton(
        title = "",
        onBack = back,
        trailingContent = {
            BarMenu("Manage this series") { onDismiss ->
                manageSeriesMenuItems(
                    runner, env, club, route, onPop,
                    onEditDetails = { editingDetails = true },
                    onConfirmDelete = { confirmsDelete = true },
                    onDismiss = onDismiss,
                )
            }
        },
    )
    if (confirmsDelete) {
        // Deleting passes onCancel so the dialog flag can be cleared from inside deleteSeries as
        // well as on dismiss.
        ClubAlert(
            title = "Delete ${route.series.name}?",
            message = "The series goes for good. Its workouts stay in the club.",
            positive = "Delete",
            onPositive = { deleteSeries(runner, env, club, route, onPop, onCancel = { confirmsDelete = false }) },
            onDismiss = { confirmsDelete = false },
            destructive = true,
        )
    }
    // The page still gets the route's series as its seed; a details save reaches it only through
    // refreshKey changing.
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
        onPick = { erg -> pickErgType(env, club, onReplaceTop, route, erg) },
        created = route.created,
        onRename = { replaceSeriesTop(onReplaceTop, route) },
    )
    if (editingDetails) {
        // Reopening the sheet starts from the last saved details, because route.series keeps the
        // values the route was built with.
        SeriesDetailsSheet(
            clubId = club.id,
            series = saved ?: route.series,
            client = env.client,
            onDismiss = { editingDetails = false },
            onSaved = { updated ->
                saved = updated
                refreshKey++
            },
        )
    }
}
