package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.ui.shared.appBandedList

// Lists a club's workouts in a banded lazy column.
@Composable
fun ClubWorkoutsAdminList(
    clubName: String,
    workouts: List<ClubWorkoutItem>,
    modifier: Modifier = Modifier,
    clubColour: String? = null,
    onOpen: (ClubWorkoutItem) -> Unit = {},
    onNewWorkout: () -> Unit = {},
) {
    // Rows come from clubWorkoutsAdminListItems, which gets this LazyListScope passed explicitly.
    // appBandedList is chained after the caller's modifier, so the caller's modifiers come first
    // in the chain.
    LazyColumn(
        modifier = modifier.appBandedList(),
        content = {
            clubWorkoutsAdminListItems(
                workouts = workouts,
                clubName = clubName,
                clubColour = clubColour,
                onOpen = onOpen,
                onNewWorkout = onNewWorkout,
                lazyListScope = this,
            )
        },
    )
}
