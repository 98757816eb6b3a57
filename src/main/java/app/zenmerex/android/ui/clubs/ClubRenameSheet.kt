/*
 * Hosts ClubEditView in a wide dialog to rename a club, seeding it with a ClubDetail that carries
 * only the id and the current name.
 */
package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.SyncClient
import java.util.UUID

/** Renames a club through [ClubEditView]; a save closes the sheet after [onSaved]. */
@Composable
fun ClubRenameSheet(clubId: UUID, currentName: String, client: SyncClient?, onDismiss: () -> Unit, onSaved: suspend () -> Unit) {
    Dialog(onDismissRequest = onDismiss, properties = wideSheet) {
        // onSaved runs to completion before onDismiss closes the dialog, since both run in order
        // in this suspend callback.
        ClubEditView(ClubDetail(id = clubId, name = currentName), client = client, onChanged = {
            onSaved()
            onDismiss()
        })
    }
}
