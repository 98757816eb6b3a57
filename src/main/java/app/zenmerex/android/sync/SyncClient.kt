/*
 * Wraps the backend's HTTP API as suspend calls. Each public method builds a path, escaping typed
 * codes and tokens with segment, then hands off to get, post or put, which encode any body with
 * SyncJson, call send and decode the answer text with the serializer given. send opens one
 * HttpURLConnection per call, adds the member token and a JSON Accept header, writes any body, and
 * turns a status of 400 or more into a SyncError carrying the detail found by detailOf and the raw
 * text. A 204 comes back from send as null: decode turns that into a SyncError(204), the calls
 * returning Unit discard it, and fetchLiveOpen maps it to null. Between calls the client keeps
 * only the base URL and the token.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.persistence.onIoThreads
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** The JSON form every request and answer uses: unknown keys ignored, missing keys defaulted. */
val SyncJson = Json {
    // New fields in an answer are skipped rather than failing the decode.
    ignoreUnknownKeys = true
    // Properties left at their defaults are still written into request bodies.
    encodeDefaults = true
    // Null properties are left out of request JSON, and a missing key decodes as null for a
    // nullable property.
    explicitNulls = false
}

/**
 * The backend's REST API. Every call is one HTTP request on [Dispatchers.IO]; a refused request
 * throws [SyncError] with the status and the server's `detail`. Sign-in is a fixed member token.
 */
class SyncClient(val baseUrl: String, private val memberToken: String = SIGNED_IN_TOKEN) {

    /**
     * The whole answer must decode as MyClubs; a failed decode throws a serialization exception,
     * not a SyncError.
     */
    suspend fun fetchClubs(): MyClubs = get("/clubs", MyClubs.serializer())

    suspend fun webLink(path: String): String =
        post("/web-link", WebLinkBody(path), WebLinkBody.serializer(), WebLinkOut.serializer()).url

    /**
     * The code goes through segment, so spaces or slashes in a typed code stay inside one path
     * segment; a null message is left out of the AskBody JSON.
     */
    suspend fun joinClub(code: String, message: String? = null): JoinClubResult =
        post("/clubs/join/${segment(code)}", AskBody(message), AskBody.serializer(), JoinClubResult.serializer())

    /**
     * With a null body and type, encode yields null, so send writes nothing and sets no
     * Content-Type.
     */
    suspend fun redeemClubInvite(token: String): RedeemInviteResult =
        post("/club-invites/${segment(token)}/redeem", null, null, RedeemInviteResult.serializer())

    suspend fun publishWorkout(templateId: UUID): PublishResult =
        post("/shared-workouts", ShareWorkoutBody(templateId), ShareWorkoutBody.serializer(), PublishResult.serializer())

    /**
     * Sends the same body that editClubWorkout sends, built by CreateClubWorkoutBody.of.
     */
    suspend fun createClubWorkout(clubId: UUID, template: WorkoutTemplate): ClubWorkoutItem = post(
        "/clubs/$clubId/workouts", CreateClubWorkoutBody.of(template), CreateClubWorkoutBody.serializer(),
        ClubWorkoutItem.serializer(),
    )

    suspend fun shareWorkoutToClub(clubId: UUID, templateId: UUID): ClubWorkoutItem = post(
        "/clubs/$clubId/workouts/share", ShareWorkoutBody(templateId), ShareWorkoutBody.serializer(),
        ClubWorkoutItem.serializer(),
    )

    suspend fun fetchClubDetail(clubId: UUID): ClubDetail = get("/clubs/$clubId", ClubDetail.serializer())

    suspend fun updateClub(clubId: UUID, name: String?, description: String?): ClubDetail =
        put("/clubs/$clubId", ClubUpdateBody(name, description), ClubUpdateBody.serializer(), ClubDetail.serializer())

    /**
     * The Boolean is written as the literal text true or false in the query.
     */
    suspend fun fetchClubWorkouts(clubId: UUID, includeArchived: Boolean = false): List<ClubWorkoutItem> =
        get("/clubs/$clubId/workouts?include_archived=$includeArchived", ListSerializer(ClubWorkoutItem.serializer()))

    suspend fun fetchClubSeries(clubId: UUID): List<SeriesSummary> =
        get("/clubs/$clubId/series", ListSerializer(SeriesSummary.serializer()))

    suspend fun fetchClubActivity(clubId: UUID): ClubActivity = get("/clubs/$clubId/activity", ClubActivity.serializer())

    /** 404 when the board is hidden from this member. */
    suspend fun fetchClubLeaderboard(clubId: UUID, workoutId: UUID): List<LeaderEntry> =
        get("/clubs/$clubId/workouts/$workoutId/leaderboard", ListSerializer(LeaderEntry.serializer()))

    suspend fun fetchClubWorkoutHistory(clubId: UUID, workoutId: UUID): ClubWorkoutHistory =
        get("/clubs/$clubId/workouts/$workoutId/attempts", ClubWorkoutHistory.serializer())

    /** Null when no live event is open on the workout. */
    suspend fun fetchLiveOpen(workoutId: UUID): LiveEvents? =
        send("GET", "/workouts/$workoutId/live")?.let { SyncJson.decodeFromString(LiveEvents.serializer(), it) }

    suspend fun fetchSeriesBoard(clubId: UUID, seriesId: UUID): SeriesBoard =
        get("/clubs/$clubId/series/$seriesId/board", SeriesBoard.serializer())

    /**
     * Any answer text is discarded; only a status of 400 or more reaches the caller, as a
     * SyncError.
     */
    suspend fun leaveClub(clubId: UUID) { send("POST", "/clubs/$clubId/leave") }

    suspend fun removeClubWorkout(clubId: UUID, workoutId: UUID) { send("DELETE", "/clubs/$clubId/workouts/$workoutId") }

    /**
     * An empty POST; the restored workout comes back in the answer.
     */
    suspend fun restoreClubWorkout(clubId: UUID, workoutId: UUID): ClubWorkoutItem =
        post("/clubs/$clubId/workouts/$workoutId/restore", null, null, ClubWorkoutItem.serializer())

    suspend fun setClubWorkoutHidden(clubId: UUID, workoutId: UUID, hide: Boolean): ClubWorkoutItem = put(
        "/clubs/$clubId/workouts/$workoutId/hidden", HiddenBody(hide), HiddenBody.serializer(),
        ClubWorkoutItem.serializer(),
    )

    suspend fun setClubWorkoutOnItsOwn(clubId: UUID, workoutId: UUID, on: Boolean): ClubWorkoutItem = put(
        "/clubs/$clubId/workouts/$workoutId/on-its-own", OnItsOwnBody(on), OnItsOwnBody.serializer(),
        ClubWorkoutItem.serializer(),
    )

    /** A null [mode] is a plain save; the server asks for a decision when results would be affected. */
    suspend fun editClubWorkout(
        clubId: UUID, workoutId: UUID, draft: WorkoutTemplate, mode: ClubWorkoutEditMode?,
    ): ClubWorkoutEdit = put(
        "/clubs/$clubId/workouts/$workoutId" + (mode?.let { "?mode=${it.raw}" } ?: ""),
        CreateClubWorkoutBody.of(draft), CreateClubWorkoutBody.serializer(), ClubWorkoutEdit.serializer(),
    )

    /**
     * Only the placement in the series is removed, by this path.
     */
    suspend fun unplaceWorkout(clubId: UUID, seriesId: UUID, workoutId: UUID) {
        send("DELETE", "/clubs/$clubId/series/$seriesId/workouts/$workoutId")
    }

    /**
     * Sends the same SeriesSchedule body as setSeriesSchedule, but to the preview path, and reads
     * back a SchedulePreview.
     */
    suspend fun previewSchedule(clubId: UUID, seriesId: UUID, change: SeriesSchedule): SchedulePreview = post(
        "/clubs/$clubId/series/$seriesId/schedule/preview", change, SeriesSchedule.serializer(),
        SchedulePreview.serializer(),
    )

    suspend fun createSeries(clubId: UUID, name: String, description: String? = null): SeriesSummary = post(
        "/clubs/$clubId/series", SeriesBody(name, description), SeriesBody.serializer(), SeriesSummary.serializer(),
    )

    suspend fun updateSeries(clubId: UUID, seriesId: UUID, name: String, description: String?): SeriesSummary = put(
        "/clubs/$clubId/series/$seriesId", SeriesBody(name, description), SeriesBody.serializer(), SeriesSummary.serializer(),
    )

    /** Places the workout in the series, or re-dates its place; null dates follow the series. */
    suspend fun placeWorkout(
        clubId: UUID, seriesId: UUID, workoutId: UUID, opensAt: Instant? = null, closesAt: Instant? = null,
    ): ClubWorkoutItem = put(
        "/clubs/$clubId/series/$seriesId/workouts/$workoutId", PlacementBody(opensAt, closesAt),
        PlacementBody.serializer(), ClubWorkoutItem.serializer(),
    )

    suspend fun setSeriesSchedule(clubId: UUID, seriesId: UUID, change: SeriesSchedule): SeriesSummary = put(
        "/clubs/$clubId/series/$seriesId/schedule", change, SeriesSchedule.serializer(), SeriesSummary.serializer(),
    )

    suspend fun archiveSeries(clubId: UUID, seriesId: UUID) { send("POST", "/clubs/$clubId/series/$seriesId/archive") }

    suspend fun deleteSeries(clubId: UUID, seriesId: UUID) { send("DELETE", "/clubs/$clubId/series/$seriesId") }

    suspend fun fetchClubRequests(clubId: UUID): List<JoinRequest> =
        get("/clubs/$clubId/requests", ListSerializer(JoinRequest.serializer()))

    suspend fun approveJoinRequest(clubId: UUID, requestId: UUID) {
        send("POST", "/clubs/$clubId/requests/$requestId/approve")
    }

    suspend fun declineJoinRequest(clubId: UUID, requestId: UUID) {
        send("POST", "/clubs/$clubId/requests/$requestId/decline")
    }

    suspend fun setClubAutoApprove(clubId: UUID, on: Boolean): ClubDetail = put(
        "/clubs/$clubId/auto-approve", AutoApproveBody(on), AutoApproveBody.serializer(), ClubDetail.serializer(),
    )

    suspend fun fetchClubInvites(clubId: UUID): List<ClubInviteRow> =
        get("/clubs/$clubId/invites", ListSerializer(ClubInviteRow.serializer()))

    /**
     * An empty POST; the new invite comes back in the answer.
     */
    suspend fun createClubInvite(clubId: UUID): ClubInvite =
        post("/clubs/$clubId/invites", null, null, ClubInvite.serializer())

    /**
     * The answer text is discarded.
     */
    suspend fun regenerateClubCode(clubId: UUID) { send("POST", "/clubs/$clubId/code") }

    /**
     * A null erg leaves the field out of the JSON body, since explicitNulls is off.
     */
    suspend fun setClubErg(clubId: UUID, erg: ErgType?): ClubErgResult =
        put("/clubs/$clubId/erg", ClubErgBody(erg), ClubErgBody.serializer(), ClubErgResult.serializer())

    /** A null [hex] resets the colour. */
    suspend fun setClubColour(clubId: UUID, hex: String?): ClubDetail =
        put("/clubs/$clubId/colour", ClubColourBody(hex), ClubColourBody.serializer(), ClubDetail.serializer())

    suspend fun setClubTimeZone(clubId: UUID, timeZone: String): ClubDetail =
        put("/clubs/$clubId/time-zone", TimeZoneBody(timeZone), TimeZoneBody.serializer(), ClubDetail.serializer())

    /**
     * The answer is a JSON array of strings.
     */
    suspend fun fetchBrandPalette(): List<String> = get("/brand-palette", ListSerializer(String.serializer()))

    /**
     * Raw image bytes, sent as application/octet-stream in place of the JSON default; the answer
     * is discarded.
     */
    suspend fun updateClubPicture(clubId: UUID, bytes: ByteArray) {
        send("PUT", "/clubs/$clubId/picture", bytes, "application/octet-stream")
    }

    /**
     * Calls send and decode directly, since the class has no DELETE counterpart of get, post and
     * put; a 204 answer becomes a SyncError(204).
     */
    suspend fun removeAdminClubImage(clubId: UUID): ClubDetail =
        decode(send("DELETE", "/clubs/$clubId/picture"), ClubDetail.serializer())

    /** Page 1 is the newest. */
    suspend fun fetchClubHistory(clubId: UUID, page: Int): ClubHistoryPage =
        get("/clubs/$clubId/history?page=$page", ClubHistoryPage.serializer())

    suspend fun promoteClubMember(clubId: UUID, userId: UUID) { send("POST", "/clubs/$clubId/members/$userId/promote") }

    suspend fun demoteClubMember(clubId: UUID, userId: UUID) { send("POST", "/clubs/$clubId/members/$userId/demote") }

    suspend fun removeClubMember(clubId: UUID, userId: UUID) { send("DELETE", "/clubs/$clubId/members/$userId") }

    suspend fun queueOrphanRename(
        clubId: UUID, age: String, gender: String, originalName: String, replacementName: String,
    ) {
        // The body is encoded by hand because send is called directly; its Content-Type stays the
        // application/json default.
        val body = SyncJson.encodeToString(OrphanRenameBody.serializer(), OrphanRenameBody(originalName, replacementName))
        // Age and gender are joined and escaped as one segment: age "40" and gender "F" give
        // "40F".
        send("POST", "/clubs/$clubId/division/${segment(age + gender)}/rename-flag", body.encodeToByteArray())
    }

    suspend fun fetchTemplates(): List<TemplateDownload> =
        get("/templates", ListSerializer(TemplateDownload.serializer()))

    /** With [dryRun] nothing is stored: 204 means no cost, a 409 [SyncError] carries a [VersionCostEnvelope]. */
    suspend fun putTemplate(upload: TemplateUpload, dryRun: Boolean = false) {
        // Encoded by hand because putTemplate returns no decoded answer.
        val body = SyncJson.encodeToString(TemplateUpload.serializer(), upload)
        // The dry-run flag is a query suffix on the same path, so a dry run and a real save send
        // the same body.
        send("PUT", "/templates/${upload.id}" + if (dryRun) "?dry_run=1" else "", body.encodeToByteArray())
    }

    suspend fun deleteTemplate(id: UUID) { send("DELETE", "/templates/$id") }

    /**
     * A GET carries no body.
     */
    private suspend fun <T> get(path: String, answer: KSerializer<T>): T = decode(send("GET", path), answer)

    /**
     * Body and type are nullable here so that empty POSTs can share this path; put requires both.
     */
    private suspend fun <B, T> post(path: String, body: B?, bodyType: KSerializer<B>?, answer: KSerializer<T>): T =
        decode(send("POST", path, encode(body, bodyType)), answer)

    private suspend fun <B, T> put(path: String, body: B, bodyType: KSerializer<B>, answer: KSerializer<T>): T =
        decode(send("PUT", path, encode(body, bodyType)), answer)

    /**
     * Either one being null means no body at all, not an empty JSON object.
     */
    private fun <B> encode(body: B?, type: KSerializer<B>?): ByteArray? =
        if (body == null || type == null) null else SyncJson.encodeToString(type, body).encodeToByteArray()

    /**
     * A null text means the server sent 204; a typed answer is required here, so it is raised as a
     * SyncError with status 204.
     */
    private fun <T> decode(text: String?, type: KSerializer<T>): T =
        SyncJson.decodeFromString(type, text ?: throw SyncError(204, "The server sent no content."))

    /** One request; the answer's text, or null on 204. */
    private suspend fun send(
        method: String, path: String, body: ByteArray? = null, contentType: String = "application/json",
    ): String? = onIoThreads {
        // trimEnd stops a base URL ending in "/" from doubling the slash before a path such as
        // "/clubs"; the URI constructor throws on characters illegal in a URI.
        val connection = URI(baseUrl.trimEnd('/') + path).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Both timeouts are in milliseconds: 10 s to connect, 30 s between reads.
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty(MEMBER_HEADER, memberToken)
            connection.setRequestProperty("Accept", "application/json")
            // doOutput has to be set before outputStream is opened, and Content-Type is sent only
            // when a body goes out.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request, if not sent yet, and waits for the status
            // line.
            val status = connection.responseCode
            // For an error status inputStream throws, so the error body is read from errorStream,
            // which can be null.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            // No stream or no body gives an empty string, never null.
            val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
            // Without a readable detail the message falls back to the bare status, e.g. "The
            // server answered 500."
            if (status >= 400) throw SyncError(status, detailOf(text) ?: "The server answered $status.", text)
            // Any status from 200 to 399 other than 204 returns the text, even when it is empty.
            if (status == 204) null else text
        } finally {
            // Runs on every path, including the SyncError thrown above.
            connection.disconnect()
        }
    }

    /**
     * detail may be a string or an object with a message: {"detail":{"message":"Full"}} gives
     * "Full"; text that is not a JSON object, or any other shape, gives null.
     */
    private fun detailOf(text: String): String? = runCatching {
        when (val detail = SyncJson.parseToJsonElement(text).jsonObject["detail"]) {
            is JsonPrimitive -> detail.content
            is JsonObject -> (detail["message"] as? JsonPrimitive)?.content
            else -> null
        }
    }.getOrNull()

    /**
     * URLEncoder does form encoding and turns a space into "+", which a path reads as a plus sign;
     * so "ab cd" becomes "ab+cd" and then "ab%20cd". A typed "+" is encoded as %2B first, so the
     * replace leaves it alone.
     */
    private fun segment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * send uses MEMBER_HEADER as the header name; SIGNED_IN_TOKEN is the constructor's default
     * token.
     */
    companion object {
        /** The header that carries the member's sign-in token. */
        const val MEMBER_HEADER = "X-Member-Token"

        /** The sign-in stand-in: the one member the backend stand-in knows as signed in. */
        const val SIGNED_IN_TOKEN = "signed-in-member"
    }
}
