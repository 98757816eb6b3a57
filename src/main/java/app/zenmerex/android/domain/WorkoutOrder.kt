package app.zenmerex.android.domain

import java.time.Instant

object WorkoutOrder {
    /**
     * The earliest closing time among the open placements (neither archived, closed nor upcoming);
     * without one, the workout's own [closesAt].
     */
    fun <P> deadline(
        placements: List<P>?,
        closesAt: Instant?,
        isArchived: (P) -> Boolean,
        isClosedOrUpcoming: (P) -> Boolean,
        closesAtOf: (P) -> Instant?,
    ): Instant? = placements.orEmpty()
        .filter { !isArchived(it) && !isClosedOrUpcoming(it) }
        .mapNotNull(closesAtOf)
        .minOrNull() ?: closesAt
}
