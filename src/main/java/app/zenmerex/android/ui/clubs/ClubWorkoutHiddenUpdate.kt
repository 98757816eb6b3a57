package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

// Hide or unhide a club workout. The response row reflects the change, so it replaces `fresh`.
private suspend fun setWorkoutHidden(
    api: SyncClient, clubId: UUID, workout: ClubWorkoutItem, hide: Boolean,
    fresh: MutableState<ClubWorkoutItem?>,
) { fresh.value = api.setClubWorkoutHidden(clubId, workout.id, hide) }
