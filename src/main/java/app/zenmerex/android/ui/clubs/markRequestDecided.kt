package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.JoinRequest
import java.util.UUID

/**
 * An id already in the set leaves it unchanged, but onChanged still runs.
 */
private suspend fun markRequestDecided(r: JoinRequest, onChanged: suspend () -> Unit, decided: MutableState<Set<UUID>>) {
    decided.value += r.id
    onChanged()
}
