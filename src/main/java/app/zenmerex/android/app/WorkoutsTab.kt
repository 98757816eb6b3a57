package app.zenmerex.android.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.EffortAdjustment
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.domain.planCountLabel
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant

/** The stored workouts, each with Start. */
@Composable
internal fun WorkoutsTab(app: AppObjects, onStart: (WorkoutTemplate, EffortAdjustment) -> Unit) {
    val templates by app.workouts.templates
    LaunchedEffect(Unit) { reloadWorkouts(app.workouts) }
    LazyColumn(Modifier.fillMaxSize().padding(AppTheme.Spacing.md), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        item { AppText("Workouts", style = AppTheme.Typography.title2, color = AppTheme.Palette.textPrimary) }
        if (templates.isEmpty()) item { AppText("No workouts yet.", color = AppTheme.Palette.textSecondary) }
        items(templates, key = { it.id }) { template ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppText("${template.title} · ${template.planCountLabel}", modifier = Modifier.weight(1f), color = AppTheme.Palette.textPrimary)
                AppButton("Start", onClick = { onStart(template, EffortAdjustment(1.0)) }, variant = ButtonVariant.Primary)
            }
        }
    }
}
