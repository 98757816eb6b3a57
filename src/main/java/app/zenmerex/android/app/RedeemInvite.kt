package app.zenmerex.android.app

import androidx.compose.runtime.MutableState
import app.zenmerex.android.ui.clubs.ClubRoute

/**
 * Redeems a club invite token and enters the club; on failure shows a message
 * and bumps the attempt counter.
 */
internal suspend fun redeemInvite(
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    realm: RealmScope,
    token: String,
    model: ClubsTabModel,
    replaceStack: (List<ClubRoute>) -> Unit,
    attempts: MutableState<Int>,
) {
    busy.value = true
    // Cleared first so an earlier message doesn't linger through a retry.
    failure.value = null
    runCatching {
        realm.client.redeemClubInvite(token)
    }.onSuccess { redeemed ->
        enterClub(realm, model, redeemed.clubId, replaceStack = replaceStack)
    }.onFailure { e ->
        failure.value = e.failureText("Couldn’t join just now.")
        // Increments only on failure; a successful join leaves the counter unchanged.
        attempts.value += 1
    }
    busy.value = false
}
