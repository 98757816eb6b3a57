package app.zenmerex.android.ui.clubs

import app.zenmerex.android.sync.BoardRow
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.SeriesSummary

/** A club page's load: the detail, its workouts and series; a failure keeps the lists it had. */
sealed interface ClubDetailState {
    val detail: ClubDetail? get() = null
    val workouts: List<ClubWorkoutItem>
    val series: List<SeriesSummary>
    val settled: Boolean get() = true

    data object Loading : ClubDetailState {
        override val workouts: List<ClubWorkoutItem> get() = emptyList()
        override val series: List<SeriesSummary> get() = emptyList()
        override val settled: Boolean get() = false
    }

    data class Loaded(
        override val detail: ClubDetail,
        override val workouts: List<ClubWorkoutItem>,
        override val series: List<SeriesSummary>,
    ) : ClubDetailState

    data class Failed(
        override val workouts: List<ClubWorkoutItem>,
        override val series: List<SeriesSummary>,
    ) : ClubDetailState
}

/** A workout's board; [Hidden] when the club keeps it to itself. */
sealed class LeaderboardState {
    open val board: List<LeaderEntry> get() = emptyList()
    open val settled: Boolean get() = true

    data object Loading : LeaderboardState() {
        override val settled: Boolean get() = false
    }

    data class Loaded(override val board: List<LeaderEntry>) : LeaderboardState()
    data object Hidden : LeaderboardState()
    class Failed : LeaderboardState()
}

/** A series board's load. */
sealed class SeriesBoardState {
    open val rows: List<BoardRow> get() = emptyList()
    open val series: SeriesSummary? get() = null
    open val settled: Boolean get() = true

    data object Loading : SeriesBoardState() {
        override val settled: Boolean get() = false
    }

    data class Loaded(override val rows: List<BoardRow>, override val series: SeriesSummary?) : SeriesBoardState()
    data object Failed : SeriesBoardState()
}

/** The top of a board, and your own row when it sits below the top. */
data class BoardRows(val top: List<LeaderEntry>, val me: LeaderEntry?)
