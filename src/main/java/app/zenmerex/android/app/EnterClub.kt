package app.zenmerex.android.app

import app.zenmerex.android.ui.clubs.ClubRoute
import java.util.UUID

/** Reloads my clubs and opens [clubId]'s page as the whole clubs stack. */
internal suspend fun enterClub(realm: RealmScope, model: ClubsTabModel, clubId: UUID, replaceStack: (List<ClubRoute>) -> Unit) {
    val mine = realm.client.fetchClubs()
    model.clubs.value = mine.clubs
    model.pending.value = mine.pending
    mine.clubs.firstOrNull { it.id == clubId }?.let { replaceStack(listOf(ClubRoute.Detail(it))) }
}
