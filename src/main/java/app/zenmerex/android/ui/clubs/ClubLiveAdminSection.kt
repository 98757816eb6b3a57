/*
 * Loads and shows the live event open on one club workout, as its admins see it.
 * rememberClubLiveAdmin builds a ClubLiveAdmin that holds an AdminRunner, the club's schedule and
 * a fixed now. It then fills the holder's observable event from a preview, or else from a fetch on
 * the client. clubLiveAdminSection reads that event to draw a "Live" header and one banded row
 * with the event's title, its closing time written through the schedule, and a Share button. The
 * event starts null, so the row shows the no-event text until a fetch lands, and keeps showing it
 * when the fetch fails.
 */
package app.zenmerex.android.ui.clubs

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.bandedRow
import app.zenmerex.android.ui.shared.menuHeader
import java.time.Instant
import java.util.UUID

/** The live event open on a club workout, as its admins see it. */
class ClubLiveAdmin(val runner: AdminRunner, val schedule: ClubSchedule, val now: Instant) {
    /**
     * Compose state, so the write from the LaunchedEffect redraws the section. Null covers three
     * cases: no event open, not loaded yet, or the fetch failed.
     */
    var event by mutableStateOf<LiveEvents?>(null)
}

/** Loads the workout's open live event; a [preview] stands in for the fetch, and without a client nothing loads. */
@Composable
fun rememberClubLiveAdmin(
    clubId: UUID,
    workoutId: UUID,
    client: SyncClient?,
    timeZone: String?,
    now: Instant,
    preview: LiveEvents?,
): ClubLiveAdmin {
    val runner = rememberAdminRunner()
    // Keyed on workoutId and timeZone only, so a new clubId or now keeps the existing holder, with
    // its schedule and now unchanged.
    val live = remember(workoutId, timeZone) { ClubLiveAdmin(runner, ClubSchedule.of(clubId, timeZone), now) }
    // Re-runs whenever the workout or the preview changes. A preview skips the network entirely,
    // and runCatching turns any exception from fetchLiveOpen into null, as does a null client.
    LaunchedEffect(workoutId, preview) {
        live.event = preview ?: client?.let { runCatching { it.fetchLiveOpen(workoutId) }.getOrNull() }
    }
    return live
}

/** "Live": the open event with its closing time and a Share button for its watch link. */
fun LazyListScope.clubLiveAdminSection(live: ClubLiveAdmin) {
    menuHeader("Live", key = "band-live")
    bandedRow("live", first = true) {
        // Read inside the item's content, so only this row recomposes when the event arrives.
        val event = live.event
        val context = LocalContext.current
        Row(Modifier.clubMenuRow(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The if is the right side of the elvis, which gives three cases: an event with a
                // title shows that title, an event without one shows "Live now", and no event
                // shows the empty text.
                AppText(event?.title ?: if (event != null) "Live now" else "No live event open.", style = AppTheme.Typography.subheadline)
                event?.closesAt?.let {
                    // Written through the club schedule against the holder's fixed now, so the
                    // closing time reads in the club's zone.
                    AppText("Until ${live.schedule.moment(it, live.now)}", style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary)
                }
            }
            // Share appears only for an existing event. Because event is a local val, the click
            // lambda below sees it smart-cast to non-null.
            if (event != null) {
                // Sends the watch URL as plain text through the system chooser. NEW_TASK lets the
                // chooser start from a context that is not an activity.
                AppButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, event.watchUrl)
                        context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    },
                    variant = ButtonVariant.Secondary,
                    size = ButtonSize.Small,
                    content = ClubLiveAdminSectionParts.shareButtonLabel,
                )
            }
        }
    }
}
