// Stand-in for the ZenmeRex backend: a small in-memory HTTP server on loopback that answers the
// paths SyncClient calls, computing each answer from its state (seeded from stubs/backend/seed.json).
// Started by tests and the start command, never by the app.
package app.zenmerex.android.stubs.backend

import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.WorkoutIdentity
import app.zenmerex.android.sync.AskBody
import app.zenmerex.android.sync.AutoApproveBody
import app.zenmerex.android.sync.ClubColourBody
import app.zenmerex.android.sync.ClubErgBody
import app.zenmerex.android.sync.ClubHistoryPage
import app.zenmerex.android.sync.ClubInvite
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.ClubUpdateBody
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.sync.ClubWorkoutHistory
import app.zenmerex.android.sync.CreateClubWorkoutBody
import app.zenmerex.android.sync.HiddenBody
import app.zenmerex.android.sync.JoinClubResult
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.MyClubs
import app.zenmerex.android.sync.OnItsOwnBody
import app.zenmerex.android.sync.OrphanRenameBody
import app.zenmerex.android.sync.PlacementBody
import app.zenmerex.android.sync.PublishResult
import app.zenmerex.android.sync.RedeemInviteResult
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.sync.SeriesBody
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.sync.ShareWorkoutBody
import app.zenmerex.android.sync.SharedWorkout
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.sync.SyncJson
import app.zenmerex.android.sync.TemplateDownload
import app.zenmerex.android.sync.TemplateUpload
import app.zenmerex.android.sync.TimeZoneBody
import app.zenmerex.android.sync.VersionCost
import app.zenmerex.android.sync.VersionCostEnvelope
import app.zenmerex.android.sync.WebLinkBody
import app.zenmerex.android.sync.WebLinkOut
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The backend stand-in. [start] loads the seed afresh, so each start begins from the same state. */
class BackendStandIn(
    private val seedFile: File = File(System.getProperty("user.dir"), "stubs/backend/seed.json"),
    private val clock: () -> Instant = Instant::now,
) {
    private var server: HttpServer? = null
    private lateinit var board: Board

    /** The base URL while running. */
    lateinit var url: String
        private set

    /** Starts on loopback ([port] 0 picks a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val seed = Json { ignoreUnknownKeys = true }.decodeFromString(Seed.serializer(), seedFile.readText())
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        url = "http://${http.address.hostString}:${http.address.port}"
        board = Board(seed, clock(), clock, url)
        http.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        http.start()
        server = http
        return url
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            if (exchange.requestHeaders.getFirst(SyncClient.MEMBER_HEADER) != SyncClient.SIGNED_IN_TOKEN) {
                throw Refusal(401, "Sign in first.")
            }
            route(Call(exchange))
        } catch (refusal: Refusal) {
            refusal.reply
        } catch (e: IllegalArgumentException) {
            Refusal(400, e.message ?: "Bad request.").reply
        } catch (e: RuntimeException) {
            Refusal(500, e.toString()).reply
        }
        val bytes = reply.body?.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { b -> exchange.responseBody.use { it.write(b) } }
        exchange.close()
    }

    private fun route(call: Call): Reply = with(board) {
        val p = call.parts
        fun club() = club(call.id(1))
        fun on(method: String, vararg shape: String) =
            call.method == method && p.size == shape.size && shape.indices.all { shape[it] == "*" || shape[it] == p[it] }
        when {
            on("GET", "clubs") -> ok(MyClubs.serializer(), myClubs())
            on("POST", "web-link") ->
                ok(WebLinkOut.serializer(), WebLinkOut(url + "/web" + call.body(WebLinkBody.serializer()).path))
            on("POST", "clubs", "join", "*") ->
                ok(JoinClubResult.serializer(), join(p[2], call.body(AskBody.serializer()).message))
            on("POST", "club-invites", "*", "redeem") -> ok(RedeemInviteResult.serializer(), redeem(p[1]))
            on("POST", "shared-workouts") ->
                ok(PublishResult.serializer(), publish(call.body(ShareWorkoutBody.serializer()).templateId))
            on("GET", "shared-workouts", "*") -> ok(SharedWorkout.serializer(), shared(p[1]))
            on("GET", "brand-palette") -> ok(ListSerializer(String.serializer()), seed.palette)
            on("GET", "templates") -> ok(ListSerializer(TemplateDownload.serializer()), templates())
            on("PUT", "templates", "*") ->
                putTemplate(call.body(TemplateUpload.serializer()), call.query["dry_run"] == "1")
            on("DELETE", "templates", "*") -> { seed.templates.removeAll { it.id == call.id(1) }; none }
            on("GET", "workouts", "*", "live") -> live(call.id(1))?.let { ok(LiveEvents.serializer(), it) } ?: none
            p.firstOrNull() == "clubs" && p.size >= 2 -> clubRoute(call, club(), p)
            else -> throw Refusal(404, "Nothing answers ${call.method} /${p.joinToString("/")}.")
        }
    }

    private fun clubRoute(call: Call, c: Club, p: List<String>): Reply = with(board) {
        fun on(method: String, vararg shape: String) = call.method == method &&
            p.size == shape.size + 2 && shape.indices.all { shape[it] == "*" || shape[it] == p[it + 2] }
        fun workout() = workout(c, call.id(3))
        when {
            on("GET") -> ok(detailSerializer, detail(c))
            on("PUT") -> call.body(ClubUpdateBody.serializer()).let { update(c, it.name, it.description); ok(detailSerializer, detail(c)) }
            on("GET", "workouts") -> ok(itemsSerializer, workouts(c, call.query["include_archived"] == "true"))
            on("POST", "workouts") -> ok(itemSerializer, create(c, call.body(CreateClubWorkoutBody.serializer()), null))
            on("POST", "workouts", "share") -> ok(itemSerializer, share(c, call.body(ShareWorkoutBody.serializer()).templateId))
            on("PUT", "workouts", "*") -> ok(
                ClubWorkoutEdit.serializer(),
                edit(c, workout(), call.body(CreateClubWorkoutBody.serializer()), call.query["mode"]),
            )
            on("DELETE", "workouts", "*") -> { admin(c); workout().removed = true; log(c, "Removed ${workout().title}."); none }
            on("POST", "workouts", "*", "restore") -> { admin(c); workout().removed = false; ok(itemSerializer, item(c, workout())) }
            on("PUT", "workouts", "*", "hidden") ->
                { admin(c); workout().hidden = call.body(HiddenBody.serializer()).hidden; ok(itemSerializer, item(c, workout())) }
            on("PUT", "workouts", "*", "on-its-own") ->
                { admin(c); workout().onItsOwn = call.body(OnItsOwnBody.serializer()).onItsOwn; ok(itemSerializer, item(c, workout())) }
            on("GET", "workouts", "*", "leaderboard") -> ok(entriesSerializer, leaderboard(c, workout()))
            on("GET", "workouts", "*", "attempts") -> ok(ClubWorkoutHistory.serializer(), ClubWorkoutHistory(attempts(c, workout())))
            on("GET", "series") -> ok(seriesSerializer, c.series.map { summary(c, it) })
            on("POST", "series") -> call.body(SeriesBody.serializer()).let { ok(summarySerializer, summary(c, addSeries(c, it.name, it.description))) }
            on("PUT", "series", "*") -> call.body(SeriesBody.serializer()).let {
                ok(summarySerializer, summary(c, renameSeries(c, series(c, call.id(3)), it.name, it.description)))
            }
            on("PUT", "series", "*", "workouts", "*") -> call.body(PlacementBody.serializer()).let {
                ok(itemSerializer, place(c, series(c, call.id(3)), workout(c, call.id(5)), it.opensAt, it.closesAt))
            }
            on("GET", "series", "*", "board") -> ok(boardSerializer, seriesBoard(c, series(c, call.id(3))))
            on("POST", "series", "*", "archive") -> { admin(c); series(c, call.id(3)).archived = true; none }
            on("DELETE", "series", "*") -> { deleteSeries(c, series(c, call.id(3))); none }
            on("DELETE", "series", "*", "workouts", "*") -> { admin(c); series(c, call.id(3)).workouts.remove(call.id(5)); none }
            on("PUT", "series", "*", "schedule") ->
                ok(summarySerializer, summary(c, reschedule(c, series(c, call.id(3)), call.body(SeriesSchedule.serializer()))))
            on("POST", "series", "*", "schedule", "preview") ->
                ok(SchedulePreview.serializer(), preview(c, series(c, call.id(3)), call.body(SeriesSchedule.serializer())))
            on("GET", "activity") -> ok(activitySerializer, activity(c))
            on("POST", "leave") -> { leave(c); none }
            on("GET", "requests") -> { admin(c); ok(ListSerializer(JoinRequest.serializer()), c.requests.map { request(it) }) }
            on("POST", "requests", "*", "approve") -> { decide(c, call.id(3), approve = true); none }
            on("POST", "requests", "*", "decline") -> { decide(c, call.id(3), approve = false); none }
            on("PUT", "auto-approve") -> {
                admin(c); c.autoApprove = call.body(AutoApproveBody.serializer()).autoApproveRequests; ok(detailSerializer, detail(c))
            }
            on("GET", "invites") -> { admin(c); ok(ListSerializer(ClubInviteRow.serializer()), c.invites.map { inviteRow(it) }) }
            on("POST", "invites") -> ok(ClubInvite.serializer(), invite(c))
            on("POST", "code") -> { admin(c); c.joinCode = code(); log(c, "Made a new join code."); none }
            on("PUT", "erg") -> ok(ergSerializer, setErg(c, call.body(ClubErgBody.serializer()).ergType))
            on("PUT", "colour") -> { colour(c, call.body(ClubColourBody.serializer()).brandColour); ok(detailSerializer, detail(c)) }
            on("PUT", "time-zone") -> { timeZone(c, call.body(TimeZoneBody.serializer()).timeZone); ok(detailSerializer, detail(c)) }
            on("PUT", "picture") -> { admin(c); c.imageVersion = kotlin.math.abs(c.imageVersion) + 1; log(c, "Changed the picture."); none }
            on("DELETE", "picture") -> { admin(c); c.imageVersion = -c.imageVersion; ok(detailSerializer, detail(c)) }
            on("GET", "history") -> ok(ClubHistoryPage.serializer(), history(c, call.query["page"]?.toIntOrNull() ?: 1))
            on("POST", "members", "*", "promote") -> { role(c, call.id(3), "admin"); none }
            on("POST", "members", "*", "demote") -> { role(c, call.id(3), "member"); none }
            on("DELETE", "members", "*") -> { removeMember(c, call.id(3)); none }
            on("POST", "division", "*", "rename-flag") -> {
                admin(c)
                val rename = call.body(OrphanRenameBody.serializer())
                log(c, "Queued the rename of ${rename.originalName} to ${rename.replacementName} in ${p[3]}.")
                none
            }
            else -> throw Refusal(404, "Nothing answers ${call.method} /${p.joinToString("/")}.")
        }
    }

    /** One request: its method, path parts, query and body. */
    private class Call(exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val parts = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        private val text = exchange.requestBody.use { it.readBytes().decodeToString() }

        fun id(index: Int): UUID = runCatching { UUID.fromString(parts[index]) }.getOrNull() ?: throw Refusal(404, "No such item.")
        fun <T> body(type: KSerializer<T>): T = SyncJson.decodeFromString(type, text.ifEmpty { "{}" })
    }
}

class Reply(val status: Int, val body: String?)

/** A refused request: its status and the `detail` the client shows. */
class Refusal(status: Int, detail: String) : Exception(detail) {
    val reply = Reply(status, buildJsonObject { put("detail", detail) }.toString())
}

internal val none = Reply(204, null)

internal fun <T> ok(type: KSerializer<T>, value: T) = Reply(200, SyncJson.encodeToString(type, value))

/** A version cost refusal in the envelope the client decodes. */
internal fun versionCostReply(cost: VersionCost) =
    Reply(409, SyncJson.encodeToString(VersionCostEnvelope.serializer(), VersionCostEnvelope(cost)))

internal fun valueText(metric: String, seconds: Double, watts: Int): String =
    if (metric == "power") "$watts W" else PaceMath.formatTenths(seconds)

internal fun sameShape(a: List<app.zenmerex.android.domain.Block>, b: List<app.zenmerex.android.domain.Block>) =
    WorkoutIdentity.canonical(a) == WorkoutIdentity.canonical(b)

internal fun zone(c: Club): ZoneId = runCatching { ZoneId.of(c.timeZone) }.getOrDefault(ZoneId.of("UTC"))
