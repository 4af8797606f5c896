/*
 * Defines the licence messages and how they are encoded as protobuf. Usage domains and evidence
 * are polymorphic, and each has one concrete subtype registered in licenseProtobufs. The
 * file-level annotation applies the two serializers at the end to every URI and Instant property
 * declared here, so instants travel as epoch milliseconds and URIs as strings. licensingPublicKey
 * is an Ed25519 key built once from an embedded X.509 encoding when the file's top-level state is
 * first initialised.
 */
@file:UseSerializers(URISerializer::class, InstantSerializer::class)

package hydraulic.conveyor.licensing.protocol

import java.net.URI
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Because this is a var, it can be reassigned at runtime, and readers see whatever key was
 * assigned last.
 */
var licensingPublicKey: PublicKey = run {
    // The Base64 text decodes to an X.509 SubjectPublicKeyInfo encoding, which is the form
    // X509EncodedKeySpec expects.
    val keySpec = X509EncodedKeySpec(Base64.getDecoder().decode("MCowBQYDK2VwAyEAQFyTkwXyjFmjAhDgT2DLsaGXqdC9x9lfIXiWZ7Ug6h8="))
    val keyFactory = KeyFactory.getInstance("Ed25519")
    keyFactory.generatePublic(keySpec)
}

/**
 * Polymorphic UsageDomain or Evidence values can be encoded or decoded only with this instance,
 * because the subtypes are registered nowhere else.
 */
val licenseProtobufs = ProtoBuf {
    serializersModule = SerializersModule {
        // Any new UsageDomain or Evidence subtype must be added here, or serializing it fails.
        polymorphic(UsageDomain::class) {
            subclass(ConveyorUsageDomain::class)
        }
        polymorphic(Evidence::class) {
            subclass(ConveyorEvidence::class)
        }
    }
}

/** What a licence authorizes use for. */
interface UsageDomain

/** What a client presents to the licence server to be authorized. */
interface Evidence

/** Use of the packaging tool for the site at [siteURL]. */
@Serializable
@SerialName("CUD")
data class ConveyorUsageDomain(@ProtoNumber(1) val siteURL: URI) : UsageDomain

/** The licence key that the user was given, if any. */
@Serializable
@SerialName("CE")
data class ConveyorEvidence(@ProtoNumber(1) val licenseKey: String? = null) : Evidence

/** Instants travel as milliseconds since the epoch. */
object InstantSerializer : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("hydraulic.Instant", PrimitiveKind.LONG)
    /**
     * Sub-millisecond precision is lost: an Instant at 1.0000005 s is written as 1000 and read
     * back as exactly 1.000 s.
     */
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.toEpochMilli())
    override fun deserialize(decoder: Decoder): Instant = Instant.ofEpochMilli(decoder.decodeLong())
}

object URISerializer : KSerializer<URI> {
    override val descriptor = PrimitiveSerialDescriptor("hydraulic.URI", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())
    /**
     * A malformed string makes the URI constructor throw URISyntaxException, so decoding fails.
     */
    override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}
