package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.minDimension
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.sync.ClubErgResult
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.color
import java.time.Instant

/** A club's colour. Ink ring marks the picked one — colour alone can't carry it. */
@Composable
private fun Swatch(hex: String, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val ink = AppTheme.Palette.textPrimary
    Box(
        modifier.aspectRatio(1f)
            .semantics {
                // The swatch's only content is its colour, which TalkBack can't read,
                // so the hex name is the label.
                contentDescription = hex
                // The ring is only drawn, so selection state is exposed here for TalkBack to
                // announce.
                this.selected = selected
            }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .drawBehind {
                val r = size.minDimension / 2f
                val ringPx = AppTheme.Control.swatchRing.toPx()
                // A hex with no mapped colour falls back to gray, so the swatch still draws.
                drawCircle((BrandColour.color(hex) ?: Color.Gray), radius = r)
                if (selected) {
                    // Outset from the edge. Drawn inside, it would bury itself in the fill.
                    val ringR = r + AppTheme.Control.swatchRingOutset.toPx() - ringPx / 2f
                    // A stroke is centred on its radius, so half the width comes off: the outer
                    // edge lands exactly outset past the fill. With r 20, outset 4 and ring 2,
                    // ringR is 23 and the stroke spans 22 to 24.
                    drawCircle(ink, radius = ringR, style = Stroke(width = ringPx))
                }
            }
    )
}

/** Opens a page on the web. Does nothing when there's no client. */
fun openOnWeb(runner: AdminRunner, client: SyncClient?, path: String, open: (String) -> Unit) {
    // Without a client, nothing runs and open is never called.
    val api = client ?: return
    runner.run { open(api.webLink(path)) }
}

/** The erg setting's one-liner. A change goes two ways — workouts onto the club's erg,
 * or back to their own — and the nothing-converted case says so plainly
 * rather than claiming a conversion that didn't happen. */
fun ergDetail(change: ClubErgResult?): String {
    if (change == null) return "Every workout and board in the club"
    // "1 workout", "3 workouts".
    val workouts = "${change.converted} ${if (change.converted == 1) "workout" else "workouts"}"
    return when (val erg = change.ergType) {
        null -> if (change.converted == 0) "Any erg counts" else "Any erg counts · $workouts back on their own erg"
        else -> if (change.converted == 0) "Every workout already on ${erg.label}"
                else "$workouts converted to ${erg.label}"
    }
}

/** The series tile's summary line: how many are live now, else how many exist. */
fun seriesValue(series: List<SeriesSummary>, now: Instant): String {
    // Every series is grouped against the same now.
    val active = series.count { SeriesGroup.of(it, now) == SeriesGroup.Running }
    // Distinguish "none at all" from "none running" — same zero, different message.
    return when {
        active > 0 -> "$active running"
        // Reached only when none is running. An empty list reads "None", otherwise the bare total,
        // so three series with none running give "3".
        series.isEmpty() -> "None"
        else -> "${series.size}"
    }
}
