/*
 * Joins a club by code while busy is set: a joined or already-member status enters the club, other
 * statuses mark the request as asked, and thrown errors become failure text.
 */
package app.zenmerex.android.app

import androidx.compose.runtime.MutableState
import app.zenmerex.android.ui.clubs.ClubRoute

internal suspend fun joinClubWithCode(
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    realm: RealmScope,
    code: String,
    model: ClubsTabModel,
    replaceStack: (List<ClubRoute>) -> Unit,
    asked: MutableState<Boolean>,
) {
    busy.value = true; failure.value = null
    runCatching { realm.client.joinClub(code) }
        .onSuccess { result ->
            if (result.status == "joined" || result.status == "already_a_member") {
                enterClub(realm, model, result.club.id, replaceStack = replaceStack)
            } else {
                asked.value = true
            }
        }
        .onFailure { failure.value = it.failureText("Couldn’t ask to join just now.") }
    // Cleared after either outcome, since runCatching stops exceptions from skipping this line.
    busy.value = false
}
