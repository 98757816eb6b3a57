package app.zenmerex.android.sync

import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.TemplateStore
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Keeps the local templates and the backend's in step, and reports how that went in [status]. */
class SyncCoordinator(private val client: SyncClient, private val templates: TemplateStore) {

    sealed interface Status {
        data object Idle : Status
        data object Syncing : Status
        data class Synced(val at: Instant) : Status
        data class Failed(val message: String) : Status
    }

    private val current = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = current.asStateFlow()

    /** The server's `updated_at` for each template, as last seen; sent as `base_updated_at`. */
    private val serverUpdatedAt = mutableMapOf<UUID, Instant>()

    /**
     * Null when saving [draft] costs nothing, else what the backend says it costs. Signed out (401),
     * the backend holds no copy that a save could cost a version of.
     */
    suspend fun versionCost(draft: WorkoutTemplate): VersionCost? = try {
        client.putTemplate(upload(draft), dryRun = true)
        null
    } catch (e: SyncError) {
        when (e.status) {
            401 -> null
            409 -> SyncJson.decodeFromString(VersionCostEnvelope.serializer(), e.body.orEmpty()).detail
            else -> throw e
        }
    }

    /** Uploads [template]; [onVersion] answers the version cost the backend asked about. */
    suspend fun push(template: WorkoutTemplate, onVersion: String?) = tracked {
        client.putTemplate(upload(template).copy(onVersion = onVersion))
        serverUpdatedAt[template.id] = template.updatedAt
    }

    suspend fun deleteTemplate(id: UUID) = tracked {
        client.deleteTemplate(id)
        serverUpdatedAt.remove(id)
    }

    /**
     * Pulls the backend's templates into the local store where the server's copy is newer, then
     * pushes local templates the server lacks or holds older. Returns the local templates after.
     */
    suspend fun refresh(): List<WorkoutTemplate> = tracked {
        val remote = client.fetchTemplates().associateBy { it.id }
        remote.values.forEach { serverUpdatedAt[it.id] = it.updatedAt }
        val local = templates.all().associateBy { it.id }
        remote.values.filter { r -> local[r.id].let { it == null || it.updatedAt < r.updatedAt } }
            .forEach { templates.save(it.asTemplate()) }
        local.values.filter { l -> remote[l.id].let { it == null || it.updatedAt < l.updatedAt } }
            .forEach {
                client.putTemplate(upload(it))
                serverUpdatedAt[it.id] = it.updatedAt
            }
        templates.all()
    }

    private fun upload(template: WorkoutTemplate) =
        TemplateUpload.of(template).copy(baseUpdatedAt = serverUpdatedAt[template.id])

    private suspend fun <T> tracked(work: suspend () -> T): T {
        current.value = Status.Syncing
        return try {
            work().also { current.value = Status.Synced(Instant.now()) }
        } catch (e: Exception) {
            current.value = Status.Failed(e.message ?: "Sync failed.")
            throw e
        }
    }
}
