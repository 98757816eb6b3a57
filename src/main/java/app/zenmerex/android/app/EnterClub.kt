package app.zenmerex.android.app

import app.zenmerex.android.ui.clubs.ClubRoute
import java.util.UUID

/** Reloads my clubs and opens [clubId]'s page as the whole clubs stack. */
internal suspend fun enterClub(scope: RealmScope, model: ClubsTabModel, clubId: UUID, onReplaceTop: (List<ClubRoute>) -> Unit) {
    val mine = scope.client.fetchClubs()
    model.clubs.value = mine.clubs
    model.pending.value = mine.pending
    mine.clubs.firstOrNull { it.id == clubId }?.let { onReplaceTop(listOf(ClubRoute.Detail(it))) }
}
