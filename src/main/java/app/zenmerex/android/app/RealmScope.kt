package app.zenmerex.android.app

import app.zenmerex.android.persistence.LocalStores
import app.zenmerex.android.persistence.SessionStore
import app.zenmerex.android.persistence.TemplateStore
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncCoordinator
import java.io.File

/** One backend's world: its client, its sync, and the local stores kept for it. */
class RealmScope(
    val environment: AppEnvironment,
    val client: SyncClient,
    val sync: SyncCoordinator,
    val templates: TemplateStore,
    val sessions: SessionStore,
) {
    companion object {
        /** The realm of [environment] under [filesDir], signed in with [memberToken] (empty when signed out). */
        fun open(filesDir: File, environment: AppEnvironment, memberToken: String?): RealmScope {
            val stores = LocalStores(environment.storage(AppEnvironment.baked), filesDir)
            val client = SyncClient(environment.effectiveBackendURL, memberToken.orEmpty())
            return RealmScope(environment, client, SyncCoordinator(client, stores.templates), stores.templates, stores.sessions)
        }
    }
}
