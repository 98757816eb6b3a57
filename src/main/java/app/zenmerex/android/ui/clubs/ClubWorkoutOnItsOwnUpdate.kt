package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

// Mark / unmark a club workout as standing on its own and keep the row the server returns.
private suspend fun setWorkoutOnItsOwn(
    api: SyncClient, clubId: UUID, workout: ClubWorkoutItem, on: Boolean,
    fresh: MutableState<ClubWorkoutItem?>,
) { fresh.value = api.setClubWorkoutOnItsOwn(clubId, workout.id, on) }
