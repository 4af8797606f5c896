/*
 * A protobuf-serializable grant for one UsageDomain, backed by Evidence and valid from issuedAt to
 * expiresAt, with optional launch messages that default to null when absent.
 */
package hydraulic.conveyor.licensing.protocol

import java.time.Instant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
@SerialName("A")
class Authorization(
    @ProtoNumber(1)
    val forDomain: UsageDomain,

    @ProtoNumber(2)
    val evidence: Evidence,

    @ProtoNumber(3)
    @Serializable(with = InstantSerializer::class)
    val issuedAt: Instant,

    @ProtoNumber(4)
    @Serializable(with = InstantSerializer::class)
    val expiresAt: Instant,

    @ProtoNumber(5)
    val everyLaunchMessage: String? = null,

    @ProtoNumber(6)
    val firstLaunchMessage: String? = null
) {
    init {
        // Throws IllegalStateException unless expiresAt is strictly after issuedAt, so equal
        // instants are rejected.
        check(expiresAt.isAfter(issuedAt))
    }
}
