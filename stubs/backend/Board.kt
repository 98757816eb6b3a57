// Stand-in for the backend's rules: what the loopback backend stand-in computes from its state
// (ranks from results, completion counts, schedule state from dates and now, join policies).
package app.zenmerex.android.stubs.backend

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.PaceMath
import app.zenmerex.android.domain.WorkoutIdentity
import app.zenmerex.android.sync.BoardRow
import app.zenmerex.android.sync.ClubActivity
import app.zenmerex.android.sync.ClubDetail
import app.zenmerex.android.sync.ClubErgResult
import app.zenmerex.android.sync.ClubHistoryEntry
import app.zenmerex.android.sync.ClubHistoryPage
import app.zenmerex.android.sync.ClubInvite
import app.zenmerex.android.sync.ClubInviteRow
import app.zenmerex.android.sync.ClubMember
import app.zenmerex.android.sync.ClubSummary
import app.zenmerex.android.sync.ClubWorkoutEdit
import app.zenmerex.android.sync.ClubWorkoutItem
import app.zenmerex.android.sync.CreateClubWorkoutBody
import app.zenmerex.android.sync.JoinClubResult
import app.zenmerex.android.sync.JoinRequest
import app.zenmerex.android.sync.LeaderEntry
import app.zenmerex.android.sync.LiveEvents
import app.zenmerex.android.sync.MyClubs
import app.zenmerex.android.sync.MyResult
import app.zenmerex.android.sync.PendingAsk
import app.zenmerex.android.sync.PublishResult
import app.zenmerex.android.sync.RedeemInviteResult
import app.zenmerex.android.sync.ScheduleState
import app.zenmerex.android.sync.SharedWorkout
import app.zenmerex.android.sync.SchedulePreview
import app.zenmerex.android.sync.SeriesBoard
import app.zenmerex.android.sync.SeriesPlacement
import app.zenmerex.android.sync.SeriesSchedule
import app.zenmerex.android.sync.SeriesSummary
import app.zenmerex.android.sync.TemplateDownload
import app.zenmerex.android.sync.TemplateUpload
import app.zenmerex.android.sync.VersionCost
import app.zenmerex.android.sync.WorkoutAttempt
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

internal class Board(val seed: Seed, private val start: Instant, private val clock: () -> Instant, private val url: String) {
    val detailSerializer = ClubDetail.serializer()
    val itemSerializer = ClubWorkoutItem.serializer()
    val itemsSerializer = ListSerializer(ClubWorkoutItem.serializer())
    val entriesSerializer = ListSerializer(LeaderEntry.serializer())
    val seriesSerializer = ListSerializer(SeriesSummary.serializer())
    val summarySerializer = SeriesSummary.serializer()
    val boardSerializer = SeriesBoard.serializer()
    val activitySerializer = ClubActivity.serializer()
    val ergSerializer = ClubErgResult.serializer()

    private val me get() = seed.me
    private val published = mutableMapOf<String, UUID>()

    private fun today() = (clock().toEpochMilli() - start.toEpochMilli()) / 86_400_000.0
    private fun at(day: Double): Instant = start.plusMillis((day * 86_400_000).toLong())
    private fun dayOf(instant: Instant) = (instant.toEpochMilli() - start.toEpochMilli()) / 86_400_000.0
    private fun name(user: UUID) = seed.users.firstOrNull { it.id == user }?.name ?: "Someone"
    private fun membership(c: Club, user: UUID = me) = c.members.firstOrNull { it.user == user }

    fun log(c: Club, text: String) { c.history.add(Event(today(), name(me), text)) }

    fun club(id: UUID) = seed.clubs.firstOrNull { it.id == id } ?: throw Refusal(404, "No such club.")
    private fun member(c: Club) = membership(c) ?: throw Refusal(403, "You’re not a member of ${c.name}.")
    fun admin(c: Club) { if (member(c).role != "admin") throw Refusal(403, "Only the club’s admins can do that.") }
    fun workout(c: Club, id: UUID) = c.workouts.firstOrNull { it.id == id } ?: throw Refusal(404, "No such workout.")
    fun series(c: Club, id: UUID) = c.series.firstOrNull { it.id == id } ?: throw Refusal(404, "No such series.")

    // ---- Clubs and membership

    private fun summaryOf(c: Club) = ClubSummary(
        c.id, c.name, c.members.size, c.brandColour, c.imageVersion > 0, c.imageVersion.takeIf { it > 0 }?.toString(),
        c.timeZone, membership(c)?.role ?: "member", c.ergType,
    )

    fun myClubs() = MyClubs(
        seed.clubs.filter { membership(it) != null }.map { summaryOf(it) },
        seed.clubs.flatMap { c -> c.requests.filter { it.user == me }.map { PendingAsk(c.id, c.name) } },
    )

    fun detail(c: Club): ClubDetail {
        val mine = member(c)
        val isAdmin = mine.role == "admin"
        return ClubDetail(
            c.id, c.name, c.description, c.timeZone, isAdmin, mine.owner, c.ergType, c.members.size, c.brandColour,
            c.imageVersion > 0, c.imageVersion.takeIf { it > 0 }?.toString(), c.autoApprove,
            c.joinCode.takeIf { isAdmin }, "$url/join/${c.joinCode}".takeIf { isAdmin },
            c.members.map { ClubMember(it.user, name(it.user), it.role, it.owner, it.user == me) },
        )
    }

    fun update(c: Club, name: String?, description: String?) {
        admin(c)
        if (name != null && name.isBlank()) throw Refusal(422, "A club needs a name.")
        name?.let { c.name = it.trim(); log(c, "Renamed the club to ${c.name}.") }
        description?.let { c.description = it.trim() }
    }

    fun join(code: String, message: String?): JoinClubResult {
        val c = seed.clubs.firstOrNull { it.joinCode.equals(code.trim(), ignoreCase = true) }
            ?: throw Refusal(404, "No club uses the code ${code.trim()}.")
        val status = when {
            membership(c) != null -> "already_a_member"
            c.autoApprove -> { c.members.add(Membership(me)); log(c, "Joined with the code."); "joined" }
            else -> {
                if (c.requests.none { it.user == me }) c.requests.add(Request(UUID.randomUUID(), me, message))
                "asked"
            }
        }
        return JoinClubResult(status, summaryOf(c))
    }

    fun redeem(token: String): RedeemInviteResult {
        val (c, invite) = seed.clubs.firstNotNullOfOrNull { c -> c.invites.firstOrNull { it.token == token }?.let { c to it } }
            ?: throw Refusal(404, "That invite link isn’t valid.")
        if (membership(c) != null) return RedeemInviteResult(c.id)
        if (invite.redeemedBy != null) throw Refusal(410, "That invite has already been used.")
        if (invite.expiresDay <= today()) throw Refusal(410, "That invite has expired. Ask the club for a new one.")
        invite.redeemedBy = me
        c.members.add(Membership(me))
        c.requests.removeAll { it.user == me }
        log(c, "Joined with a personal invite.")
        return RedeemInviteResult(c.id)
    }

    fun leave(c: Club) {
        if (member(c).owner) throw Refusal(409, "The owner can’t leave the club.")
        c.members.removeAll { it.user == me }
    }

    fun request(r: Request) = JoinRequest(r.id, name(r.user), r.message)

    /** Approving lets the person in; either way the request is gone. */
    fun decide(c: Club, id: UUID, approve: Boolean) {
        admin(c)
        val r = c.requests.firstOrNull { it.id == id } ?: throw Refusal(404, "That request was already decided.")
        c.requests.remove(r)
        if (approve && membership(c, r.user) == null) c.members.add(Membership(r.user))
        log(c, (if (approve) "Approved " else "Declined ") + name(r.user) + ".")
    }

    fun role(c: Club, user: UUID, role: String) {
        admin(c)
        val m = membership(c, user) ?: throw Refusal(404, "Not a member.")
        if (m.owner) throw Refusal(409, "The owner stays an admin.")
        m.role = role
        log(c, (if (role == "admin") "Made ${name(user)} an admin." else "Made ${name(user)} a member."))
    }

    fun removeMember(c: Club, user: UUID) {
        admin(c)
        val m = membership(c, user) ?: throw Refusal(404, "Not a member.")
        if (m.owner) throw Refusal(409, "The owner can’t be removed.")
        c.members.remove(m)
        log(c, "Removed ${name(user)}.")
    }

    fun inviteRow(i: Invite) =
        ClubInviteRow(i.id, i.redeemedBy == null && i.expiresDay > today(), at(i.expiresDay), i.redeemedBy?.let { name(it) })

    fun invite(c: Club): ClubInvite {
        admin(c)
        val i = Invite(UUID.randomUUID(), UUID.randomUUID().toString().replace("-", ""), today() + 7)
        c.invites.add(i)
        return ClubInvite(i.id, "$url/invite/${i.token}", at(i.expiresDay))
    }

    fun code(): String = randomCode { code -> seed.clubs.none { it.joinCode == code } }

    private fun randomCode(free: (String) -> Boolean) =
        generateSequence { (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }.first(free)

    /** The club's erg overrides each workout's own; [ClubErgResult.converted] counts the workouts whose erg changes. */
    fun setErg(c: Club, erg: ErgType?): ClubErgResult {
        admin(c)
        val live = c.workouts.filter { !it.removed }
        val before = live.map { c.ergType ?: it.ergType }
        c.ergType = erg
        log(c, "Set the club’s erg to ${erg?.label ?: "any erg"}.")
        return ClubErgResult(live.zip(before).count { (w, was) -> (erg ?: w.ergType) != was }, erg)
    }

    fun colour(c: Club, hex: String?) {
        admin(c)
        if (hex != null && !Regex("#[0-9A-Fa-f]{6}").matches(hex)) throw Refusal(422, "A colour is written #RRGGBB.")
        c.brandColour = hex?.uppercase()
    }

    fun timeZone(c: Club, id: String) {
        admin(c)
        runCatching { ZoneId.of(id) }.getOrNull() ?: throw Refusal(422, "$id is not a time zone.")
        c.timeZone = id
    }

    fun history(c: Club, page: Int): ClubHistoryPage {
        admin(c)
        val newest = c.history.sortedByDescending { it.day }
        val entries = newest.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE)
        return ClubHistoryPage(entries.map { ClubHistoryEntry(at(it.day), it.actor, it.text) }, newest.size > page * PAGE)
    }

    // ---- Schedules

    private class Window(val opens: Double?, val closes: Double?)

    /** A workout's dates: its own, else its place in a sequence series, else the series's. */
    private fun window(w: Workout, s: Series?, mode: String? = s?.releaseMode, firstDay: Double? = s?.opensDay,
                       cadence: Int? = s?.cadenceDays, openDays: Int? = s?.openDays): Window {
        if (w.opensDay != null || w.closesDay != null || s == null) return Window(w.opensDay, w.closesDay)
        val position = s.workouts.indexOf(w.id)
        if (mode == "sequence" && firstDay != null && cadence != null) {
            val opens = firstDay + position * cadence
            return Window(opens, opens + (openDays ?: cadence))
        }
        return Window(firstDay, s.closesDay)
    }

    private fun state(window: Window): ScheduleState {
        val now = today()
        return when {
            window.opens == null && window.closes == null -> ScheduleState.Always
            window.opens != null && now < window.opens -> ScheduleState.Upcoming
            window.closes != null && now >= window.closes -> ScheduleState.Closed
            else -> ScheduleState.Open
        }
    }

    private fun seriesOf(c: Club, w: Workout) = c.series.filter { w.id in it.workouts }

    private fun mainWindow(c: Club, w: Workout) = window(w, seriesOf(c, w).firstOrNull { !it.archived })

    private fun windowText(c: Club, window: Window): String? {
        val format = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK).withZone(zone(c))
        val opens = window.opens?.let { format.format(at(it)) }
        val closes = window.closes?.let { format.format(at(it)) }
        return when {
            opens != null && closes != null -> "$opens – $closes"
            opens != null -> "From $opens"
            closes != null -> "Until $closes"
            else -> null
        }
    }

    // ---- Workouts and results

    private fun counted(c: Club, w: Workout) = c.results.filter { it.workout == w.id }

    /** Each rower's best result, best first, with competition ranks (equal values share a rank). */
    private fun better(w: Workout) = if (w.metric == "power") compareByDescending<Result> { it.watts } else compareBy { it.seconds }

    private fun ranked(c: Club, w: Workout): List<Pair<Int, Result>> {
        val better = better(w)
        val best = counted(c, w).groupBy { it.user }.values.map { it.sortedWith(better).first() }.sortedWith(better)
        return best.mapIndexed { i, r ->
            val firstEqual = best.indexOfFirst { better.compare(it, r) == 0 }
            (if (firstEqual < i) firstEqual else i) + 1 to r
        }
    }

    private fun value(w: Workout, r: Result) = if (w.metric == "power") r.watts.toDouble() else r.seconds

    fun leaderboard(c: Club, w: Workout): List<LeaderEntry> {
        val isAdmin = member(c).role == "admin"
        if (w.removed || w.kind != "erg" || (w.hidden && !isAdmin)) throw Refusal(404, "This board isn’t shown.")
        return ranked(c, w).map { (rank, r) ->
            LeaderEntry(rank, name(r.user), valueText(w.metric, r.seconds, r.watts), r.user == me, r.watts, at(r.day), value(w, r), w.metric)
        }
    }

    fun attempts(c: Club, w: Workout): List<WorkoutAttempt> {
        member(c)
        val mine = counted(c, w).filter { it.user == me }
        val best = ranked(c, w).firstOrNull { it.second.user == me }?.second
        val pbs = mine.groupBy { it.ergType }.values.map { it.sortedWith(better(w)).first().session }.toSet()
        return mine.sortedByDescending { it.day }.map {
            WorkoutAttempt(it.session, best?.session, it.session in pbs, it.ergType, valueText(w.metric, it.seconds, it.watts), at(it.day))
        }
    }

    private fun donePercent(c: Club, w: Workout) =
        if (c.members.isEmpty()) 0 else counted(c, w).map { it.user }.distinct().size * 100 / c.members.size

    private fun placement(c: Club, w: Workout, s: Series): SeriesPlacement {
        val window = window(w, s)
        return SeriesPlacement(
            s.id, s.name, s.workouts.indexOf(w.id) + 1, s.workouts.size, window.opens?.let(::at), window.closes?.let(::at),
            s.archived, state(window).raw, donePercent(c, w), w.opensDay != null || w.closesDay != null,
        )
    }

    fun item(c: Club, w: Workout): ClubWorkoutItem {
        val window = mainWindow(c, w)
        val state = state(window)
        val placements = seriesOf(c, w).map { placement(c, w, it) }
        val first = placements.firstOrNull { !it.archived }
        val mine = ranked(c, w).firstOrNull { it.second.user == me }
        return ClubWorkoutItem(
            id = w.id, title = w.title, restMode = w.restMode, ergType = c.ergType ?: w.ergType, blocks = w.blocks,
            seriesName = first?.seriesName, window = windowText(c, window),
            available = !w.removed,
            countingRule = "Your best counts.",
            scoringRule = if (w.metric == "power") "Highest average watts" else "Fastest time",
            doneCount = counted(c, w).map { it.user }.distinct().size, effortCount = counted(c, w).size,
            seriesId = first?.seriesId, seriesPosition = first?.position, seriesPlaceCount = first?.placeCount,
            opensAt = window.opens?.let(::at), closesAt = window.closes?.let(::at), stateRaw = state.raw,
            ownDates = w.opensDay != null || w.closesDay != null, donePercent = donePercent(c, w), onItsOwnRaw = w.onItsOwn,
            series = placements,
            myResult = mine?.let { (rank, r) ->
                MyResult(rank, valueText(w.metric, r.seconds, r.watts), true, w.metric, value(w, r), at(r.day))
            },
            hidden = w.hidden, timeZone = c.timeZone, kind = w.kind, gameRaw = w.game,
        )
    }

    /** Members see what is neither removed nor hidden; admins also see hidden ones, and removed ones on request. */
    fun workouts(c: Club, includeArchived: Boolean): List<ClubWorkoutItem> {
        val isAdmin = member(c).role == "admin"
        return c.workouts.filter { (!it.removed || (includeArchived && isAdmin)) && (!it.hidden || isAdmin) }.map { item(c, it) }
    }

    fun create(c: Club, body: CreateClubWorkoutBody, templateId: UUID?): ClubWorkoutItem {
        admin(c)
        val w = Workout(UUID.randomUUID(), body.title, body.blocks, body.restMode, body.ergType, templateId = templateId)
        c.workouts.add(w)
        log(c, "Added ${w.title}.")
        return item(c, w)
    }

    fun share(c: Club, templateId: UUID): ClubWorkoutItem {
        val t = template(templateId)
        return create(c, CreateClubWorkoutBody(t.title, t.blocks, t.restMode, t.ergType), t.id)
    }

    /** A change to the pieces or the erg of a workout with results needs a decision: reset its board, or save as new. */
    fun edit(c: Club, w: Workout, body: CreateClubWorkoutBody, mode: String?): ClubWorkoutEdit {
        admin(c)
        val changes = listOfNotNull(
            "The title changes.".takeIf { body.title != w.title },
            "The pieces change.".takeIf { !sameShape(body.blocks, w.blocks) },
            "The erg changes.".takeIf { body.ergType != (w.ergType ?: ErgType.Rower) },
        )
        val results = counted(c, w).size
        val affecting = results > 0 && changes.any { it != "The title changes." }
        val whatChanged = changes.joinToString(" ").ifEmpty { "Nothing changes." }
        fun apply() { w.title = body.title; w.blocks = body.blocks; w.restMode = body.restMode; w.ergType = body.ergType }
        return when {
            mode == "new" -> {
                val copy = Workout(UUID.randomUUID(), body.title, body.blocks, body.restMode, body.ergType, w.metric, w.opensDay, w.closesDay)
                c.workouts.add(copy)
                log(c, "Saved ${w.title} as a new workout.")
                ClubWorkoutEdit(false, "copied", item(c, copy), 0, whatChanged)
            }
            affecting && mode == null -> ClubWorkoutEdit(true, "needs_decision", item(c, w), results, whatChanged)
            affecting -> {
                c.results.removeAll { it.workout == w.id }
                apply()
                log(c, "Changed ${w.title} and reset its board.")
                ClubWorkoutEdit(false, "reset", item(c, w), results, whatChanged)
            }
            else -> { apply(); log(c, "Changed ${w.title}."); ClubWorkoutEdit(false, "saved", item(c, w), 0, whatChanged) }
        }
    }

    fun live(workoutId: UUID): LiveEvents? {
        val (c, w) = seed.clubs.firstNotNullOfOrNull { c -> c.workouts.firstOrNull { it.id == workoutId }?.let { c to it } }
            ?: throw Refusal(404, "No such workout.")
        member(c)
        val live = w.live ?: return null
        return if (today() >= live.opensDay && today() < live.closesDay) LiveEvents("$url/live/${w.id}", live.title, at(live.closesDay)) else null
    }

    // ---- Series

    private fun done(c: Club, user: UUID, ids: List<UUID>) = ids.count { id -> c.results.any { it.workout == id && it.user == user } }

    private fun opened(c: Club, s: Series) = s.workouts.mapNotNull { id -> c.workouts.firstOrNull { it.id == id } }
        .filter { state(window(it, s)) != ScheduleState.Upcoming }

    private fun rows(c: Club, s: Series): List<BoardRow> {
        val opened = opened(c, s).map { it.id }
        val counts = c.members.map { it.user to done(c, it.user, opened) }.sortedByDescending { it.second }
        return counts.map { (user, n) ->
            BoardRow(counts.indexOfFirst { it.second == n } + 1, name(user), user == me, n, opened.size, "Not started".takeIf { n == 0 })
        }
    }

    fun summary(c: Club, s: Series): SeriesSummary {
        member(c)
        val workouts = s.workouts.mapNotNull { id -> c.workouts.firstOrNull { it.id == id } }
        val windows = workouts.associateWith { window(it, s) }
        val upcoming = workouts.filter { state(windows.getValue(it)) == ScheduleState.Upcoming }.minByOrNull { windows.getValue(it).opens ?: 0.0 }
        val opensDay = windows.values.mapNotNull { it.opens }.minOrNull()
        val closesDay = windows.values.mapNotNull { it.closes }.maxOrNull()
        val all = s.workouts
        val average = if (c.members.isEmpty() || all.isEmpty()) 0 else c.members.sumOf { done(c, it.user, all) } * 100 / (c.members.size * all.size)
        return SeriesSummary(
            id = s.id, name = s.name, description = s.description, window = windowText(c, Window(opensDay, closesDay)),
            workoutCount = all.size, done = done(c, me, all), clubAverage = average,
            myRank = rows(c, s).firstOrNull { it.isMe }?.rank, releaseModeRaw = s.releaseMode,
            opensAt = opensDay?.let(::at), closesAt = closesDay?.let(::at), placeCount = all.size,
            openedCount = opened(c, s).size, doneSoFar = done(c, me, opened(c, s).map { it.id }),
            currentWorkoutIds = workouts.filter { state(windows.getValue(it)) == ScheduleState.Open }.map { it.id },
            nextWorkoutId = upcoming?.id, nextOpensAt = upcoming?.let { windows.getValue(it).opens }?.let(::at),
            firstOpensOn = s.opensDay?.let { LocalDate.ofInstant(at(it), zone(c)).toString() },
            cadenceDays = s.cadenceDays, openDays = s.openDays, archived = s.archived,
            canDelete = c.results.none { it.workout in all },
        )
    }

    fun addSeries(c: Club, name: String, description: String?): Series {
        admin(c)
        if (name.isBlank()) throw Refusal(422, "A series needs a name.")
        return Series(UUID.randomUUID(), name.trim(), description).also { c.series.add(it); log(c, "Started the series ${it.name}.") }
    }

    fun renameSeries(c: Club, s: Series, name: String, description: String?): Series {
        admin(c)
        if (name.isBlank()) throw Refusal(422, "A series needs a name.")
        s.name = name.trim()
        s.description = description
        return s
    }

    /** Places [w] last in [s] if it is not there yet; null dates follow the series. */
    fun place(c: Club, s: Series, w: Workout, opensAt: Instant?, closesAt: Instant?): ClubWorkoutItem {
        admin(c)
        if (w.id !in s.workouts) s.workouts.add(w.id)
        w.opensDay = opensAt?.let(::dayOf)
        w.closesDay = closesAt?.let(::dayOf)
        return item(c, w)
    }

    fun seriesBoard(c: Club, s: Series) = SeriesBoard(rows(c, s), summary(c, s))

    fun deleteSeries(c: Club, s: Series) {
        admin(c)
        if (c.results.any { it.workout in s.workouts }) throw Refusal(409, "${s.name} has results; archive it instead.")
        c.series.remove(s)
        log(c, "Deleted the series ${s.name}.")
    }

    /** Where each workout of [s] would open and close under [change]; [SchedulePreview.moved] counts the ones that move. */
    fun preview(c: Club, s: Series, change: SeriesSchedule): SchedulePreview {
        admin(c)
        val firstDay = change.firstOpensOn?.let { dayOf(LocalDate.parse(it).atStartOfDay(zone(c)).toInstant()) } ?: s.opensDay
        val rows = s.workouts.mapNotNull { id -> c.workouts.firstOrNull { it.id == id } }.map { w ->
            val now = window(w, s)
            val next = window(w, s, change.releaseMode ?: s.releaseMode, firstDay, change.cadenceDays ?: s.cadenceDays, change.openDays ?: s.openDays)
            val row = SchedulePreview.Row(w.id, w.title, next.opens?.let(::at), next.closes?.let(::at))
            row to (now.opens != next.opens || now.closes != next.closes)
        }
        return SchedulePreview(rows.count { it.second }, rows.map { it.first })
    }

    /** Applies [change] to [s]; what it leaves null stays as it was. */
    fun reschedule(c: Club, s: Series, change: SeriesSchedule): Series {
        admin(c)
        change.releaseMode?.let { s.releaseMode = it }
        change.firstOpensOn?.let { s.opensDay = dayOf(LocalDate.parse(it).atStartOfDay(zone(c)).toInstant()) }
        change.cadenceDays?.let { s.cadenceDays = it }
        change.openDays?.let { s.openDays = it }
        log(c, "Changed the schedule of ${s.name}.")
        return s
    }

    // ---- The week

    fun activity(c: Club): ClubActivity {
        member(c)
        val zone = zone(c)
        val monday = LocalDate.ofInstant(clock(), zone).with(DayOfWeek.MONDAY)
        val from = dayOf(monday.atStartOfDay(zone).toInstant())
        val week = c.results.filter { it.day >= from && it.day < from + 7 }
        val titles = c.workouts.associate { it.id to it }
        val feed = c.results.sortedByDescending { it.day }.take(20).map { r ->
            val w = titles[r.workout]
            ClubActivity.FeedItem(
                r.session, w?.title ?: "A workout", valueText(w?.metric ?: "time", r.seconds, r.watts), r.note, at(r.day),
                w != null && ranked(c, w).any { it.second.session == r.session },
            )
        }
        val top = c.members.map { m ->
            val mine = week.filter { it.user == m.user }
            val watts = if (mine.isEmpty()) 0 else mine.sumOf { it.watts } / mine.size
            val seconds = mine.sumOf { it.seconds }.toInt()
            val meters = mine.sumOf { it.meters }
            ClubActivity.TopRow(
                m.user, name(m.user), m.user == me, mine.size, watts, seconds, meters,
                "$watts W", PaceMath.clock(seconds), String.format(Locale.UK, "%,d m", meters),
            )
        }
        return ClubActivity(
            ClubActivity.Week(monday.toString(), monday.plusDays(6).toString(), week.size, week.map { it.user }.distinct().size, week.sumOf { it.meters }),
            feed, top,
        )
    }

    // ---- The member's templates

    private fun template(id: UUID) = seed.templates.firstOrNull { it.id == id }
        ?: throw Refusal(404, "That workout hasn’t synced yet.")

    fun templates() = seed.templates.map {
        TemplateDownload(it.id, it.title, it.restMode, it.ergType, it.blocks, at(it.createdDay), at(it.updatedDay))
    }

    /** Results on club workouts made from the template. */
    private fun resultsOn(templateId: UUID) = seed.clubs.sumOf { c ->
        c.workouts.filter { it.templateId == templateId }.sumOf { w -> counted(c, w).size }
    }

    /** A change to the pieces or erg of a template whose club workouts have results costs a version, unless [TemplateUpload.onVersion] answers it. */
    fun putTemplate(upload: TemplateUpload, dryRun: Boolean): Reply {
        val t = seed.templates.firstOrNull { it.id == upload.id }
        if (t != null && upload.onVersion == null && (!sameShape(t.blocks, upload.blocks) || t.ergType != upload.ergType)) {
            val n = resultsOn(t.id)
            if (n > 0) return versionCostReply(
                VersionCost(n, "${t.title} has $n ${if (n == 1) "result" else "results"} in clubs against the current version."),
            )
        }
        if (dryRun) return none
        val stored = t ?: Template(upload.id, upload.title, createdDay = today()).also { seed.templates.add(it) }
        stored.title = upload.title
        stored.blocks = WorkoutIdentity.canonical(upload.blocks)
        stored.restMode = upload.restMode
        stored.ergType = upload.ergType
        stored.updatedDay = today()
        return none
    }

    fun publish(templateId: UUID): PublishResult {
        val t = template(templateId)
        val code = published.entries.firstOrNull { it.value == t.id }?.key
            ?: randomCode { it !in published }.also { published[it] = t.id }
        return PublishResult(code, "$url/w/$code")
    }

    /** Everyone who asks is the one signed-in member, who owns every template. */
    fun shared(code: String): SharedWorkout {
        val t = template(published[code] ?: throw Refusal(404, "No workout is shared as $code."))
        return SharedWorkout(code, t.title, t.restMode, t.ergType, t.blocks, name(me), alreadyMine = true)
    }

    private companion object {
        const val PAGE = 20
    }
}
