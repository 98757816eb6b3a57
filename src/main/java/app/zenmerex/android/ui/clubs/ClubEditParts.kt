package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.ui.shared.AppTheme

// The pieces ClubEditView and OrphanRenameView are drawn with.

/** Opaque ARGB of a "#RRGGBB" club colour, or null when the value is not one. */
fun brandColourOrNull(hex: String?): Long? = BrandColour.rgb(hex)

@Composable
fun SuccessBanner(text: String) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
        Text(text, modifier = Modifier.padding(AppTheme.Spacing.smPlus), color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

/** A titled group of fields with a footnote under it. */
@Composable
fun Section(title: String, footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.smPlus), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        content()
        footer?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** A label with its read-only value on one row. */
@Composable
fun LabeledContent(label: String, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        content()
    }
}

/** A division: an age group ("U18", "Open") and a gender code ("M", "F"). */
data class DivisionParts(val ageGroup: String, val genderCode: String)

/** Null when either part is blank. */
fun divisionFromParts(age: String, gender: String): DivisionParts? =
    if (age.isBlank() || gender.isBlank()) null else DivisionParts(age.trim(), gender.trim().uppercase())

fun formatDivisionDisplay(ageGroup: String, genderCode: String): String = "$ageGroup $genderCode"

fun orphanRenameButtonTitle(division: String, pending: Boolean): String =
    if (pending) "Already queued for $division — queue again" else "Queue whole-club rename for $division"
