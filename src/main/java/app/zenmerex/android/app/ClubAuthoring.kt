package app.zenmerex.android.app

import app.zenmerex.android.sync.ClubWorkoutItem

/** Authoring a workout for a club: [onCreated] hears of the club workout once the backend made it. */
class ClubAuthoring(val onCreated: ((ClubWorkoutItem) -> Unit)?)
