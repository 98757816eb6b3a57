package app.zenmerex.android.ui.library

import androidx.compose.ui.graphics.Color

/** How far an entry sits behind the leader: [fraction] of the bar, the gap as [text], in [tint]. */
data class LeaderGap(val fraction: Double, val text: String?, val tint: Color)
