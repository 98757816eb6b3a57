/*
 * Lists a club's series for its admins and starts new ones. The list is fetched once for each club
 * id. Each row shows the release mode, the date range and the workout count. Tapping a row hands
 * the series upward with an empty workout list, which makes the admin page fetch the workouts
 * itself. While creating is true and a client is present, the naming sheet is shown. It creates
 * the series, closes itself through onCreatingChange and opens the new series the same way a
 * tapped row does.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.appBandedList
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.color
import app.zenmerex.android.ui.shared.menuPageHead
import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lucide
import java.util.UUID

/** The club's series with their dates, each opening as a made one does; [creating] opens the sheet that names a new one. */
@Composable
fun ClubSeriesListView(
    clubId: UUID,
    clubName: String,
    clubColour: String?,
    client: SyncClient?,
    onOpenSeries: (SeriesSummary, List<ClubWorkoutItem>) -> Unit,
    creating: Boolean,
    onCreatingChange: (Boolean) -> Unit,
    defaultTimeZone: String?,
) {
    val runner = rememberAdminRunner()
    // Null means not loaded yet, and an empty list means loaded with nothing to show. Resetting
    // when the club id changes hides the previous club's series.
    var series by remember(clubId) { mutableStateOf<List<SeriesSummary>?>(null) }
    val schedule = remember(clubId, defaultTimeZone) { ClubSchedule.of(clubId, defaultTimeZone) }
    LaunchedEffect(clubId) {
        // With no client, or when the fetch throws, this becomes an empty list, so the page shows
        // the empty state.
        series = client?.let { runCatching { it.fetchClubSeries(clubId) }.getOrNull() } ?: emptyList()
    }
    LazyColumn(Modifier.appBandedList()) {
        menuPageHead("head") {
            Column {
                AppText(clubName, style = AppTheme.Typography.subheadline.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.textSecondary)
                AppText("Series", style = AppTheme.Typography.pageTitle)
            }
        }
        val shown = series
        // The empty state waits for a finished load, so nothing shows in its place while series is
        // still null.
        if (shown != null && shown.isEmpty()) item("empty") { ClubSeriesAdminViewParts.noSeriesYet() }
        shown.orEmpty().forEachIndexed { i, s ->
            bandedRow("series-${s.id}", first = i == 0) {
                // The empty list leaves the workouts to the admin page, which fetches them on
                // open.
                Row(Modifier.clickable { onOpenSeries(s, emptyList()) }.clubMenuRow(), verticalAlignment = Alignment.CenterVertically) {
                    ClubMenuIconTile(Lucide.Layers, BrandColour.color(clubColour))
                    Column(Modifier.weight(1f)) {
                        AppText(s.name, style = AppTheme.Typography.subheadline)
                        AppText(
                            listOfNotNull(s.releaseMode.label, schedule.range(s.opensAt, s.closesAt), "${s.workoutCount} workouts").joinToString(" · "),
                            style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary,
                        )
                    }
                }
            }
        }
    }
    if (creating && client != null) {
        SeriesNameSheet("New series", "", null, runner.busy, { onCreatingChange(false) }) { name, description ->
            runner.run({
                // The sheet is closed only after the server has returned the new series, which is
                // then opened.
                val made = client.createSeries(clubId, name, description)
                onCreatingChange(false)
                onOpenSeries(made, emptyList())
            })
        }
    }
    AdminRunnerChrome(runner, clubName)
}
