package app.zenmerex.android.app

import androidx.compose.runtime.MutableState

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.VersionCost

import java.time.Instant

/** Stamps the edit time, asks before a save that carries a version cost, otherwise saves and reloads. */
internal suspend fun saveEditedTemplate(
    base: WorkoutTemplate,
    realm: RealmScope,
    model: WorkoutsTabModel,
    versionAsk: MutableState<Pair<WorkoutTemplate, VersionCost>?>,
) {
    // The copy carries the new edit time, so the cost check and the save both see it.
    val draft = base.copy(
        updatedAt = Instant.now(),
    )
    // This save has a version cost → ask first.
    val cost = realm.sync.versionCost(draft)
    if (cost != null) {
        // Returns without saving or reloading; the draft and its cost wait in this state for the
        // prompt.
        versionAsk.value = draft to cost
        return
    }
    // No cost → save locally; a failed save is ignored and the list reloads either way.
    runCatching { realm.templates.save(draft) }
    model.reload()
}
