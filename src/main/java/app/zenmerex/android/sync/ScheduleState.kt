package app.zenmerex.android.sync

/** Where a workout or placement stands in its schedule, as the server labels it. */
enum class ScheduleState(val raw: String) {
    Always("always"),
    Open("open"),
    Closed("closed"),
    Upcoming("upcoming");

    companion object {
        /** A missing or unknown label reads as [Always]: no schedule limits it. */
        fun fromRaw(raw: String?): ScheduleState = entries.firstOrNull { it.raw == raw } ?: Always
    }
}

/** How a series releases its workouts. */
enum class ReleaseMode(val raw: String, val label: String) {
    Together("together", "All at once"),
    Sequence("sequence", "One by one");

    companion object {
        /** A missing or unknown value reads as [Together]. */
        fun fromRaw(raw: String?): ReleaseMode = entries.firstOrNull { it.raw == raw } ?: Together
    }
}
