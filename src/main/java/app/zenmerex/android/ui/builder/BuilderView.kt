/*
 * Holds a workout draft in composition state: the title, a snapshot list of blocks, and the index
 * of the one step whose inline editor is open, or null. Each step row toggles its editor when
 * tapped and has up and down buttons that move it one place through move(), which keeps the open
 * editor on the right step. Save trims the title and hands back a template built from a copy of
 * the block list. The two lambdas above make the delete button's content, providing the danger
 * colour as ink.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.summaryString
import app.zenmerex.android.ui.shared.AppBackButton
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.LocalInk
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.buttonLabelStyle

import java.time.Instant
import java.util.UUID

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trash

// Trash icon and "Delete workout" label, both in the danger colour.
internal val deleteWorkoutRow: @Composable () -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
    ) {
        // No description, because the text beside the icon already names the action.
        AppIcon(
            imageVector = Lucide.Trash,
            contentDescription = null,
            tint = AppTheme.Palette.danger,
            style = AppTheme.Typography.subheadline,
        )
        AppText("Delete workout", style = buttonLabelStyle, color = AppTheme.Palette.danger)
    }
}

// Button content that provides the danger colour as ink for the delete row.
internal val dangerInkContent: @Composable RowScope.() -> Unit = {
    CompositionLocalProvider(
        LocalInk provides AppTheme.Palette.danger,
        content = deleteWorkoutRow,
    )
}

/**
 * Edits a workout draft: [initial], or a new one when null. Save hands back the edited template,
 * with a new id and times for a new one and the same id for an edit (the caller stamps the edit
 * time). The delete button shows only when [onDelete] is given.
 */
@Composable
fun BuilderView(
    initial: WorkoutTemplate?,
    onSave: (WorkoutTemplate) -> Unit,
    onCancel: () -> Unit,
    onDelete: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on initial, so passing a different template restarts the draft from it and drops
    // unsaved edits.
    var title by remember(initial) { mutableStateOf(initial?.title ?: "") }
    val blocks = remember(initial) { mutableStateListOf<Block>().apply { addAll(initial?.blocks.orEmpty()) } }
    var editing by remember(initial) { mutableStateOf<Int?>(null) }
    // The open editor follows its step when the step moves.
    fun move(from: Int, to: Int) {
        // The callers only ever move a step to a neighbouring index, so removing and reinserting
        // swaps two steps: with [a, b, c], moving 2 to 1 removes c and inserts it at 1, giving [a,
        // c, b].
        blocks.add(to, blocks.removeAt(from))
        // An editor open on the neighbour at to moves back to from, because that neighbour now
        // sits there. This holds only because moves are between adjacent steps.
        editing = when (editing) {
            from -> to
            to -> from
            else -> editing
        }
    }
    fun save() {
        val name = title.trim()
        // An edit keeps the id and both timestamps of initial. toList() copies the blocks, so
        // later changes to the state list do not reach the saved template.
        val edited = initial?.copy(title = name, blocks = blocks.toList()) ?: Instant.now().let { now ->
            WorkoutTemplate(id = UUID.randomUUID(), title = name, blocks = blocks.toList(), createdAt = now, updatedAt = now)
        }
        onSave(edited)
    }
    Column(modifier.appGround()) {
        AppBackButton(if (initial == null) "New workout" else "Edit workout", onBack = onCancel) {
            // A workout needs a name and at least one step.
            AppButton("Save", onClick = ::save, variant = ButtonVariant.Ghost, size = ButtonSize.Small,
                enabled = title.isNotBlank() && blocks.isNotEmpty())
        }
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(AppTheme.Spacing.md),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            BuilderField(title, { title = it }, "Title", Modifier.fillMaxWidth())
            blocks.forEachIndexed { index, block ->
                Row(
                    Modifier.fillMaxWidth().clickable { editing = if (editing == index) null else index },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
                ) {
                    // Steps are numbered from 1, while index starts at 0.
                    AppText("${index + 1}. ${roleLabel(block.role)} · ${block.summaryString}", Modifier.weight(1f))
                    // The enabled bounds keep move() in range: the first step cannot go up and the
                    // last cannot go down.
                    AppButton(onClick = { move(index, index - 1) }, size = ButtonSize.Small, variant = ButtonVariant.Secondary,
                        enabled = index > 0, modifier = Modifier.semantics { contentDescription = "Move step ${index + 1} up" },
                        content = arrowUpIcon)
                    AppButton(onClick = { move(index, index + 1) }, size = ButtonSize.Small, variant = ButtonVariant.Secondary,
                        enabled = index < blocks.lastIndex, modifier = Modifier.semantics { contentDescription = "Move step ${index + 1} down" },
                        content = arrowDownIcon)
                }
                if (editing == index) {
                    // Edits are written back by replacing the block at this index. Removing a step
                    // also closes the editor, so the index does not then point at the following
                    // step or past the end of the list.
                    InlineStepEditor(block, { blocks[index] = it }, onRemove = { blocks.removeAt(index); editing = null })
                }
            }
            // A new step starts as 60 seconds of timed work and opens straight away for editing.
            AppButton("Add step", onClick = {
                blocks.add(Block(work = Duration.Time(60)))
                editing = blocks.lastIndex
            }, variant = ButtonVariant.Secondary, fullWidth = true)
            if (onDelete != null) {
                // The click goes straight to onDelete, so whether the delete needs confirming is
                // up to the caller.
                AppButton(onClick = onDelete, variant = ButtonVariant.Ghost, fullWidth = true, content = dangerInkContent)
            }
        }
    }
}
