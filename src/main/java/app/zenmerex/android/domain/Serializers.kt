/*
 * Serializers for kotlinx that read and write UUIDs and instants as JSON strings, for the session,
 * template and club records.
 */
package app.zenmerex.android.domain

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A UUID as its canonical string. */
object UUIDSerializer : KSerializer<UUID> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}

/** An instant as ISO-8601; reads both `Z` and numeric offsets such as `+00:00`. */
object InstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)
    /**
     * Instant.toString writes the instant in UTC with a Z suffix.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): Instant {
        val text = decoder.decodeString()
        return try {
            // Instant.parse is tried first; if it rejects the text, the text is read as an offset
            // date-time and converted to the same instant, e.g. a +02:00 time becomes two hours
            // earlier in UTC. Text that neither parse reads throws the second parse's exception.
            Instant.parse(text)
        } catch (e: DateTimeParseException) {
            OffsetDateTime.parse(text).toInstant()
        }
    }
}
