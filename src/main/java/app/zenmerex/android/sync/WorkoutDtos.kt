package app.zenmerex.android.sync

import app.zenmerex.android.domain.WorkoutOrder
import java.time.Instant

/** The attempt named by the attempt's `bestSessionId`; without that link, the
 *  PB on the same erg type. `null` when nothing matches. */
fun List<WorkoutAttempt>.best(attempt: WorkoutAttempt): WorkoutAttempt? {
    // Read once into a local so the null check and the lambda use the same value.
    val bestSessionId = attempt.bestSessionId
    // A set link never falls back to the PB search; an unmatched id yields null.
    return if (bestSessionId != null) firstOrNull { it.sessionId == bestSessionId }
    else find { it.isPb && it.ergType == attempt.ergType }
}

/** Deadline of this workout as resolved by [WorkoutOrder] from its series and
 *  closing time. */
val ClubWorkoutItem.deadline: Instant?
    get() = WorkoutOrder.deadline(
        series, closesAt,
        { it.archived },
        { it.state == ScheduleState.Closed || it.state == ScheduleState.Upcoming },
        { it.closesAt },
    )
