/*
 * Checks the sync layer's JSON mapping through SyncJson and kotlinx.serialization, with no network
 * involved. It covers template uploads and downloads, club workout cards, series release modes,
 * picking a best attempt, environment selection, and small request and response bodies. Each test
 * builds values or raw JSON strings, runs them through a serializer or mapping helper, and asserts
 * on the result. The environment test sets a JVM system property and clears it in a finally block,
 * so later tests see the baked URL again.
 */
package app.zenmerex.android.sync

import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.RestMode
import app.zenmerex.android.domain.WorkoutTemplate
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class WireFormatTest {
    /**
     * One fixed UUID reused as template id, card id and series id, so JSON strings can interpolate
     * it and decoded ids compare equal.
     */
    private val id = UUID.fromString("0000007e-0000-4000-8000-000000000009")

    @Test fun templatesGoOutCanonicalAndComeBackWithAnErg() {
        // Two identical pieces with a zero rest; the upload is expected to fold them into one
        // block with repeats = 2 and to drop the zero rest back to the block default.
        val piece = Block(work = Duration.Distance(500), rest = Duration.Time(0))
        val template = WorkoutTemplate(id, "Twice", listOf(piece, piece), Instant.EPOCH, Instant.EPOCH, RestMode.Timed, ErgType.Skierg)
        val upload = TemplateUpload.of(template)
        assertEquals(listOf(Block(work = Duration.Distance(500), repeats = 2)), upload.blocks)
        // A fresh upload carries the template's erg type, while onVersion and baseUpdatedAt stay
        // null.
        assertEquals(ErgType.Skierg to null, upload.ergType to upload.onVersion)
        assertNull(upload.baseUpdatedAt)
        val json = SyncJson.encodeToString(TemplateUpload.serializer(), upload)
        // Enum fields go out under snake_case keys with lowercase values; substring checks keep
        // the assertion independent of key order.
        assertTrue("\"erg_type\":\"skierg\"" in json && "\"rest_mode\":\"timed\"" in json)

        // The download omits erg_type and rest_mode, so Rower and Timed are the expected
        // fallbacks; created_at uses a +00:00 offset and must still equal the instant written with
        // Z.
        val download = SyncJson.decodeFromString(
            TemplateDownload.serializer(),
            """{"id":"$id","title":"Old","created_at":"2026-01-02T10:00:00+00:00","updated_at":"2026-01-03T10:00:00Z"}""",
        ).asTemplate()
        assertEquals(ErgType.Rower, download.ergType)
        assertEquals(RestMode.Timed, download.restMode)
        assertEquals(Instant.parse("2026-01-02T10:00:00Z"), download.createdAt)
    }

    @Test fun clubWorkoutCardsReadTheirRawFields() {
        // Builds a card from a minimal id-and-title object; the extra text is spliced in before
        // the closing brace, so each extra must begin with a comma.
        fun item(extra: String) = SyncJson.decodeFromString(ClubWorkoutItem.serializer(), """{"id":"$id","title":"W"$extra}""")
        val bare = item("")
        // With no state and no on_its_own field the card is Always, counts as on its own, and
        // ownWindowSent is false; asTemplate falls back to Rower and the epoch for the missing erg
        // type and timestamp.
        assertEquals(ScheduleState.Always, bare.state)
        assertTrue(bare.onItsOwn && !bare.ownWindowSent)
        assertNull(bare.grandPrixLine)
        val template = bare.asTemplate()
        assertEquals(ErgType.Rower to Instant.EPOCH, template.ergType to template.updatedAt)

        // Sending on_its_own at all, even as false, makes ownWindowSent true, so that flag records
        // presence of the field rather than its value.
        val own = item(""","state":"upcoming","on_its_own":false""")
        assertEquals(ScheduleState.Upcoming, own.state)
        assertFalse(own.onItsOwn)
        assertTrue(own.ownWindowSent)
        // An unknown state string falls back to Always instead of failing the decode.
        assertEquals(ScheduleState.Always, item(""","state":"paused"""").state)

        // A grand_prix card with a game object appends its race_line after a middle dot; a game
        // that is not an object leaves only the label.
        assertEquals("Grand Prix · Heat 2", item(""","kind":"grand_prix","game":{"race_line":"Heat 2","code":"A7"}""").grandPrixLine)
        assertEquals("Grand Prix", item(""","kind":"grand_prix","game":"not a game"""").grandPrixLine)

        // The deadline is the earliest close among open placements, else the card's own close.
        val close = item(
            ""","closes_at":"2026-03-09T00:00:00Z","series":[
            {"series_id":"$id","state":"open","closes_at":"2026-03-05T00:00:00Z"},
            {"series_id":"$id","state":"open","closes_at":"2026-03-04T00:00:00Z","archived":true},
            {"series_id":"$id","state":"closed","closes_at":"2026-03-01T00:00:00Z"}]""",
        )
        // The first placement wins: the second closes earlier but is archived and the third is
        // closed, so both are skipped; with no placements the card's own closes_at is used.
        assertEquals(Instant.parse("2026-03-05T00:00:00Z"), close.deadline)
        assertEquals(Instant.parse("2026-03-09T00:00:00Z"), close.copy(series = null).deadline)
    }

    @Test fun seriesModesAndBestAttempts() {
        // releaseModeRaw maps sequence to Sequence; null and any unknown string fall back to
        // Together.
        fun series(mode: String?) = SeriesSummary(id, "S", releaseModeRaw = mode).releaseMode
        assertEquals(listOf(ReleaseMode.Sequence, ReleaseMode.Together, ReleaseMode.Together), listOf(series("sequence"), series(null), series("odd")))

        // Attempts get ids UUID(0, n); best names another attempt by the same numbering, and pb
        // marks a personal best on the given erg.
        fun attempt(n: Int, best: Int? = null, pb: Boolean = false, erg: ErgType? = ErgType.Rower) =
            WorkoutAttempt(UUID(0, n.toLong()), best?.let { UUID(0, it.toLong()) }, pb, erg)
        val attempts = listOf(attempt(1), attempt(2, pb = true, erg = ErgType.Skierg), attempt(3, pb = true), attempt(4))
        // The cases trace the lookup: an explicit best id returns that attempt when it is listed
        // and null when it is not; with no best id, the pb on the query's erg is picked (attempt
        // 3, not the Skierg pb attempt 2); an erg with no pb gives null.
        assertSame(attempts[0], attempts.best(attempt(9, best = 1)))
        assertNull(attempts.best(attempt(9, best = 7)))
        assertSame(attempts[2], attempts.best(attempt(9)))
        assertNull(attempts.best(attempt(9, erg = ErgType.Dynamic)))
    }

    @Test fun environmentsNameTheirBackendAndStore() {
        assertEquals(AppEnvironment.Next, AppEnvironment.baked)
        // Next's own storage has no suffix, while Production seen from a Next build stores under
        // -production, so the two directories differ as the later assertion checks.
        assertEquals("" to "-production", AppEnvironment.Next.storageSuffix(AppEnvironment.Next) to AppEnvironment.Production.storageSuffix(AppEnvironment.Next))
        // bakedFor maps the production URL to Production and any unrecognised URL to Next.
        assertEquals(AppEnvironment.Production, AppEnvironment.bakedFor(AppEnvironment.PRODUCTION_URL))
        assertEquals(AppEnvironment.Next, AppEnvironment.bakedFor("https://unknown.example"))
        // fromRaw matches case-sensitively: only the exact lowercase name is recognised, and null
        // gives null.
        assertEquals(listOf(AppEnvironment.Production, null, null), listOf("production", "Production", null).map { AppEnvironment.fromRaw(it) })
        val base = File("files")
        assertNotEquals(
            AppEnvironment.Next.storage(AppEnvironment.Next).directory(base),
            AppEnvironment.Production.storage(AppEnvironment.Next).directory(base),
        )
        // The system property overrides the backend URL; clearing it in finally keeps a failed
        // assertion from leaking it into other tests, after which Next reports NEXT_URL again.
        System.setProperty(AppEnvironment.BACKEND_URL_PROPERTY, "http://localhost:9")
        try {
            assertEquals("http://localhost:9", AppEnvironment.Next.effectiveBackendURL)
        } finally {
            System.clearProperty(AppEnvironment.BACKEND_URL_PROPERTY)
        }
        assertEquals(AppEnvironment.NEXT_URL, AppEnvironment.Next.effectiveBackendURL)
    }

    @Test fun requestBodiesUseTheirWireKeys() {
        // The email is sent as given, with its leading space and capitals kept, under
        // confirm_email.
        assertEquals("""{"confirm_email":" Me@Example.org"}""", SyncJson.encodeToString(DeleteAccountBody.serializer(), DeleteAccountBody(" Me@Example.org")))
        // An unknown key such as x is ignored, but a missing url must throw
        // SerializationException, so extras are tolerated while required fields are not.
        assertEquals("https://c", SyncJson.decodeFromString(ConnectUrlResponse.serializer(), """{"url":"https://c","x":1}""").url)
        try {
            SyncJson.decodeFromString(ConnectUrlResponse.serializer(), "{}")
            fail("a connect answer without a url decoded")
        } catch (expected: SerializationException) {
        }
        assertEquals("""{"template_id":"$id"}""", SyncJson.encodeToString(ShareWorkoutBody.serializer(), ShareWorkoutBody(id)))
        // The cost answer nests its fields under detail, with result_count read into resultCount.
        val cost = SyncJson.decodeFromString(VersionCostEnvelope.serializer(), """{"detail":{"result_count":3,"message":"m"}}""")
        assertEquals(3, cost.detail.resultCount)
    }
}
