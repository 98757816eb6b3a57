package app.zenmerex.android.ui.clubs

import androidx.compose.runtime.MutableState
import app.zenmerex.android.sync.JoinRequest
import java.util.UUID

/**
 * Hides a request optimistically by adding its id to the decided set, then
 * runs [onChanged]. `Set + element` replaces the whole set, so the state
 * sees a new value.
 */
internal suspend fun clubRequestDecision(
    request: JoinRequest,
    onChanged: suspend () -> Unit,
    decided: MutableState<Set<UUID>>,
) {
    decided.value = decided.value + request.id
    // Runs only after the id is added, so the request stays hidden while this call suspends.
    onChanged()
}
