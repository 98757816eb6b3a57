package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.ui.shared.AppDropdownMenu
import app.zenmerex.android.ui.shared.AppInsertionRow
import app.zenmerex.android.ui.shared.AppTheme
import java.util.UUID

// "Add to a series" row that opens a menu of candidate series.
@Composable
private fun AddToSeries(
    candidates: List<SeriesSummary>,
    isEnabled: Boolean,
    onAdd: (UUID) -> Unit,
) {
    // Whether the menu is open survives recomposition and starts as closed.
    var expanded by remember { mutableStateOf(false) }
    // Clicking opens the menu only when adding is allowed and at least one series exists, so the
    // menu never opens with nothing in it.
    val actionEnabled = isEnabled && candidates.isNotEmpty()

    Box(modifier = Modifier.fillMaxWidth()) {
        AppInsertionRow(
            title = "Add to a series",
            modifier = Modifier
                .fillMaxWidth()
                .alpha(
                    if (candidates.isEmpty()) AppTheme.Control.disabledOpacity else 1f,
                )
                .clickable(enabled = actionEnabled, role = Role.Button) { expanded = true },
        )
        AppDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Choosing a series closes the menu first, then hands that series' id to onAdd.
            candidates.forEach { series ->
                ClubMenuItem(
                    label = series.name,
                    onClick = {
                        expanded = false
                        onAdd(series.id)
                    },
                )
            }
        }
    }
}

// Finds the series with the given id, or null if there is none.
fun seriesSummary(id: UUID, series: List<SeriesSummary>): SeriesSummary? =
    series.firstOrNull { it.id == id }
