@file:UseSerializers(URISerializer::class, InstantSerializer::class)

package hydraulic.conveyor.licensing.protocol

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.UseSerializers
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Default key that licences are checked against; a var, so it can be replaced before loading. The
 * encoded string is an X.509 SubjectPublicKeyInfo for Ed25519.
 */
var licensingPublicKey: PublicKey = run {
    val keySpec = X509EncodedKeySpec(Base64.getDecoder().decode("MCowBQYDK2VwAyEAQFyTkwXyjFmjAhDgT2DLsaGXqdC9x9lfIXiWZ7Ug6h8="))
    val keyFactory = KeyFactory.getInstance("Ed25519")
    keyFactory.generatePublic(keySpec)
}

/**
 * Shared ProtoBuf format. Signing and loading must both use it, because the polymorphic
 * registrations below decide which bytes are produced and accepted.
 */
val licenseProtobufs = ProtoBuf {
    serializersModule = SerializersModule {
        polymorphic(UsageDomain::class) {
            subclass(ConveyorUsageDomain::class)
        }
        polymorphic(Evidence::class) {
            subclass(ConveyorEvidence::class)
        }
    }
}
