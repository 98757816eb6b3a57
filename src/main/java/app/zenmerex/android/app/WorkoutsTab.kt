/*
 * Lists the stored workout templates with per-row actions and replaces the whole tab with the
 * builder while a workout is being built or edited. Remembered local states decide what shows.
 * building opens the builder, versionAsk raises a dialog when a save needs a choice about
 * versions, sharing holds the last share code, and failure holds the last sync error. Every
 * backend call goes through launchSync, which runs it on the composition scope and turns an
 * exception into the failure text and a PM5 log line.
 */
package app.zenmerex.android.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.zenmerex.android.ble.PM5Log
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.planCountLabel
import app.zenmerex.android.sync.PublishResult
import app.zenmerex.android.sync.VersionCost
import app.zenmerex.android.ui.builder.BuilderView
import app.zenmerex.android.ui.library.WorkoutListRow
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import kotlinx.coroutines.launch

/** The builder open on a workout, or on a new one when [initial] is null. */
private class Building(val initial: WorkoutTemplate?)

/** The stored workouts, each with Start, Edit, Share and Delete, and the builder for a new one. */
@Composable
internal fun WorkoutsTab(app: AppObjects, onStart: (WorkoutTemplate, EffortAdjustment) -> Unit) {
    val templates by app.workouts.templates
    val realm by app.realm
    val scope = rememberCoroutineScope()
    /**
     * Null shows the list. Building(null) opens the builder on a new workout, and
     * Building(template) opens it on that template.
     */
    val building = remember { mutableStateOf<Building?>(null) }
    /**
     * Passed to saveEditedTemplate. A non-null pair of draft and cost raises the dialog at the
     * bottom.
     */
    val versionAsk = remember { mutableStateOf<Pair<WorkoutTemplate, VersionCost>?>(null) }
    val sharing = remember { mutableStateOf<PublishResult?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { reloadWorkouts(app.workouts) }
    /**
     * Success sets failure back to null, so a working action clears an earlier error. A failure
     * sets the text, for example "Couldn’t sync: timeout", and logs it.
     */
    fun launchSync(work: suspend () -> Unit) = scope.launch {
        failure.value = runCatching { work() }.exceptionOrNull()?.let { "Couldn’t sync: ${it.message}" }
        failure.value?.let { PM5Log.add("[Workouts] $it") }
    }
    fun delete(row: WorkoutListRow) = launchSync { deleteWorkoutRow(realm, row, app.workouts) }
    /**
     * While building, the builder is the only content. The return below skips the list and the
     * version dialog. Save and cancel both clear building, which brings the list back.
     */
    building.value?.let { current ->
        BuilderView(
            current.initial,
            onSave = { draft ->
                building.value = null
                launchSync {
                    // The list is refreshed only when no version question was raised. Otherwise
                    // the dialog's confirm button saves and reloads on its own.
                    saveEditedTemplate(draft, realm, app.workouts, versionAsk)
                    if (versionAsk.value == null) app.workouts.refresh()
                }
            },
            onCancel = { building.value = null },
            onDelete = current.initial?.let { { building.value = null; delete(WorkoutListRow(it.id, it.title)) } },
        )
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(AppTheme.Spacing.md), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText("Workouts", style = AppTheme.Typography.title2, color = AppTheme.Palette.textPrimary, modifier = Modifier.weight(1f))
                AppButton("New workout", onClick = { building.value = Building(null) }, variant = ButtonVariant.Secondary)
            }
        }
        // An error and the last share code appear as rows above the templates.
        failure.value?.let { item { AppText(it, color = AppTheme.Palette.textSecondary) } }
        sharing.value?.let { item { AppText("Shared with the code ${it.code}", color = AppTheme.Palette.textPrimary) } }
        if (templates.isEmpty()) item { AppText("No workouts yet.", color = AppTheme.Palette.textSecondary) }
        // Keying by id keeps each row's state with its template when the sorted order changes.
        // Compose requires these keys to be unique in the list.
        items(templates, key = { it.id }) { template ->
            val row = WorkoutListRow(template.id, template.title)
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    AppText("${template.title} · ${template.planCountLabel}", modifier = Modifier.weight(1f), color = AppTheme.Palette.textPrimary)
                    // Starts the template at an effort factor of 1.0.
                    AppButton("Start", onClick = { onStart(template, EffortAdjustment(1.0)) }, variant = ButtonVariant.Primary)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs)) {
                    RowAction("Edit", row) { building.value = Building(template) }
                    // A successful share stores its PublishResult in sharing, which shows the code
                    // above the list.
                    RowAction("Share", row) { launchSync { shareWorkout(realm, row, sharing) } }
                    RowAction("Delete", row) { delete(row) }
                }
            }
        }
    }
    /**
     * Confirming saves the draft locally, pushes it with onVersion "new", then calls
     * reloadWorkouts. Dismissing or keeping just clears the question.
     */
    versionAsk.value?.let { (draft, cost) ->
        AlertDialog(
            onDismissRequest = { versionAsk.value = null },
            title = { AppText("Save ${draft.title}?", style = AppTheme.Typography.headline) },
            text = { AppText(cost.message) },
            confirmButton = {
                AppButton("Save it all the same", onClick = {
                    versionAsk.value = null
                    launchSync {
                        realm.templates.save(draft)
                        realm.sync.push(draft, onVersion = "new")
                        reloadWorkouts(app.workouts)
                    }
                }, variant = ButtonVariant.Primary)
            },
            dismissButton = { AppButton("Keep what was there", onClick = { versionAsk.value = null }, variant = ButtonVariant.Ghost) },
        )
    }
}

@Composable
private fun RowAction(label: String, row: WorkoutListRow, onClick: () -> Unit) =
    AppButton(label, onClick = onClick, variant = ButtonVariant.Secondary, size = ButtonSize.Small,
        modifier = Modifier.semantics { contentDescription = "$label ${row.title}" })
