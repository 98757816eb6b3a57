/*
 * Checks pure domain rules on one fixed interval template. It covers JSON round trips for ids,
 * instants and templates, time-estimate and count labels, how effort scaling fixes target paces,
 * and how percentages and tenth-of-a-second paces are formatted.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class DomainRulesTest {
    /**
     * The template has a 300 s warm-up, 4 × 500 m with 60 s rest at a PB offset of 2.0, and a 300
     * s cool-down.
     */
    private val template = WorkoutTemplate(
        id = UUID.fromString("0b7d3c7e-3f7a-4c55-9a38-1f2f5a8e9b10"),
        title = "4 × 500",
        blocks = listOf(
            Block(SegmentRole.WarmUp, Duration.Time(300)),
            Block(work = Duration.Distance(500), rest = Duration.Time(60), repeats = 4, target = Target(pbOffset = 2.0)),
            Block(SegmentRole.CoolDown, Duration.Time(300)),
        ),
        createdAt = Instant.parse("2026-01-02T03:04:05Z"),
        updatedAt = Instant.parse("2026-01-02T03:04:05Z"),
    )

    @Test
    fun serializersRoundTripAndReadOffsets() {
        val id = UUID.randomUUID()
        assertEquals(id, Json.decodeFromString(UUIDSerializer, Json.encodeToString(UUIDSerializer, id)))
        val instant = Instant.parse("2026-03-01T10:00:00Z")
        assertEquals("\"2026-03-01T10:00:00Z\"", Json.encodeToString(InstantSerializer, instant))
        // An instant with a +01:00 offset decodes to the same moment as its UTC form.
        assertEquals(instant, Json.decodeFromString(InstantSerializer, "\"2026-03-01T11:00:00+01:00\""))
        assertEquals(instant, Json.decodeFromString(InstantSerializer, "\"2026-03-01T10:00:00+00:00\""))
        assertEquals(template, Json.decodeFromString<WorkoutTemplate>(Json.encodeToString(template)))
    }

    @Test
    fun templateEstimatesAndCountsItsPlan() {
        // 300 + 4 × (500 m at 122 s/500 m + 60 s rest) + 300 = 1328 s ≈ 22 min.
        assertEquals("~22 min", template.estimateLabel(1200))
        assertNull(template.estimateLabel(null))
        // Keeping only the timed blocks gives 300 + 300 = 600 s, labelled exactly without a 5k
        // time.
        assertEquals("10 min", template.copy(blocks = template.blocks.filter { it.work is Duration.Time }).estimateLabel(null))
        // The plan counts as 1 + 4 + 1 = 6.
        assertEquals("6 intervals", template.planCountLabel)
        // A 1200 s 5k is 120 s per 500 m, and the offset of 2.0 makes it 122.
        assertEquals(122.0, template.averageTargetPace(1200)!!, 1e-9)
    }

    @Test
    fun effortAdjustmentFixesScaledPaces() {
        val harder = EffortAdjustment(1.1)
        assertEquals(110, harder.percent)
        // At 1.1 the 122 s target becomes a fixed pace of 122 / 1.1 ≈ 110.9.
        assertEquals(Target(pace = 110.9), harder.apply(template, 1200).blocks[1].target)
        assertEquals(template.blocks[0], harder.apply(template, 1200).blocks[0])
        // A factor of 1.0 returns the very same instance, not a copy.
        assertSame(template, EffortAdjustment(1.0).apply(template, 1200))
    }

    @Test
    fun formatsPercentAndPaceTenths() {
        assertEquals("48 %", CompletionDisplay.percent(48))
        assertEquals("1:44.0", PaceMath.formatTenths(104.0))
        // 59.96 rounds to 60.0 and carries into the minute.
        assertEquals("1:00.0", PaceMath.formatTenths(59.96))
        assertEquals("1:59.9", PaceMath.formatTenths(119.94))
    }
}
