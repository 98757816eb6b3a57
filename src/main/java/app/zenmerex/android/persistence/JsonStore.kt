package app.zenmerex.android.persistence

import android.os.Looper
import app.zenmerex.android.domain.PerformedRun
import app.zenmerex.android.domain.Session
import app.zenmerex.android.domain.UUIDSerializer
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.sync.AppEnvironment
import java.io.File
import java.util.UUID
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Records kept one JSON file each under [directory], named by their id. */
open class JsonStore<T>(private val directory: File, private val serializer: KSerializer<T>) {
    private val lock = Mutex()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    protected suspend fun write(id: UUID, value: T) = io {
        directory.mkdirs()
        val temporary = File(directory, "$id.json.tmp")
        temporary.writeText(json.encodeToString(serializer, value))
        if (!temporary.renameTo(File(directory, "$id.json"))) error("Couldn’t store $id")
    }

    suspend fun delete(id: UUID) = io { File(directory, "$id.json").delete() }

    /** Every stored record; an unreadable file is skipped. */
    suspend fun all(): List<T> = io {
        directory.listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
            .mapNotNull { runCatching { json.decodeFromString(serializer, it.readText()) }.getOrNull() }
    }

    private suspend fun <R> io(work: () -> R): R = lock.withLock { onIoThreads(work) }
}

/**
 * Runs blocking [work] on the IO threads. A caller on the main thread whose dispatcher would not take
 * it back there (an unconfined one, such as Compose's test host gives composition coroutines) runs it
 * in place instead, so that it goes on on the main thread and the UI it changes is only touched there.
 */
internal suspend fun <R> onIoThreads(work: () -> R): R {
    val caller = currentCoroutineContext()
    val onMain = Looper.getMainLooper()?.let { it == Looper.myLooper() } == true
    val takenBack = (caller[ContinuationInterceptor] as? CoroutineDispatcher)?.isDispatchNeeded(caller) == true
    return if (onMain && !takenBack) work() else withContext(Dispatchers.IO) { work() }
}

/** The member's workout templates. */
class TemplateStore(directory: File) : JsonStore<WorkoutTemplate>(directory, WorkoutTemplate.serializer()) {
    suspend fun save(template: WorkoutTemplate) = write(template.id, template)
}

/** An ended session as stored: the session, what it rowed, and what it was rowed against. */
@Serializable
data class StoredSession(
    val session: Session,
    @SerialName("template_id") @Serializable(with = UUIDSerializer::class) val templateId: UUID? = null,
    @SerialName("template_title") val templateTitle: String? = null,
    @SerialName("performed_runs") val performedRuns: List<PerformedRun> = emptyList(),
    @SerialName("effort_ratio") val effortRatio: Double? = null,
    /** The backend whose Logbook the session goes to. */
    @SerialName("logbook_target") val logbookTarget: AppEnvironment? = null,
)

/** The member's rowed sessions. */
class SessionStore(directory: File) : JsonStore<StoredSession>(directory, StoredSession.serializer()) {
    suspend fun save(
        session: Session, templateId: UUID?, templateTitle: String?,
        performedRuns: List<PerformedRun>, effortRatio: Double?, logbookTarget: AppEnvironment?,
    ) = write(session.id, StoredSession(session, templateId, templateTitle, performedRuns, effortRatio, logbookTarget))
}

/** The template and session stores of one backend's realm under [base]. */
class LocalStores(realm: StorageRealm, base: File) {
    private val directory = realm.directory(base)
    val templates = TemplateStore(File(directory, "templates"))
    val sessions = SessionStore(File(directory, "sessions"))
}
