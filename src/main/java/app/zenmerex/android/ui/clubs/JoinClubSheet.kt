/*
 * Shows a dialog for joining a club with a link or code. The typed text lives in state that only
 * this sheet holds, and it can be filled from the clipboard. The text is trimmed before it is
 * passed to onJoin. The caller owns busy, failure and asked and supplies them after each join
 * attempt. wideSheet makes the dialog span the window.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.window.DialogProperties
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant

/**
 * The sheets that hold text fields span the window's width: in a window of the platform's dialog
 * width, a focused field is measured again and again on phones wider than 320 dp and the app hangs.
 */
internal val wideSheet = DialogProperties(usePlatformDefaultWidth = false)

/** Typing or pasting a club link or code; [asked] once a club holds the ask for approval. */
@Composable
fun JoinClubSheet(
    busy: Boolean,
    failure: String?,
    asked: Boolean,
    onJoin: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember keeps the text across recompositions, but it starts empty again each time the sheet
    // enters composition.
    var text by remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText("Join a club", style = AppTheme.Typography.headline) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Link or code") }, singleLine = true)
                    // Paste replaces any typed text with the trimmed clipboard text; an empty
                    // clipboard (null) leaves the field unchanged.
                    AppButton(
                        onClick = { clipboard.getText()?.let { text = it.text.trim() } },
                        variant = ButtonVariant.Ghost, size = ButtonSize.Small,
                        content = JoinClubSheetParts.pasteLabel,
                    )
                }
                // asked and failure are independent, so both lines can show at once.
                if (asked) AppText("Asked. An admin lets you in.", style = AppTheme.Typography.footnote, color = AppTheme.Palette.textSecondary)
                failure?.let { AppText(it, style = AppTheme.Typography.footnote, color = AppTheme.Palette.danger) }
            }
        },
        confirmButton = { AppButton("Join", { onJoin(text.trim()) }, variant = ButtonVariant.Ghost, enabled = !busy && text.isNotBlank()) },
        dismissButton = { AppButton("Close", onDismiss, variant = ButtonVariant.Ghost) },
        containerColor = AppTheme.Palette.card,
        properties = wideSheet,
    )
}
