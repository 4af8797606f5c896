/*
 * A protobuf-serializable request naming a UsageDomain, its Evidence and when it was made; the
 * ProtoNumber tags fix the wire layout, so renumbering them breaks compatibility.
 */
package hydraulic.conveyor.licensing.protocol

import java.time.Instant

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
class AuthorizationRequest(
    @ProtoNumber(1)
    val usageDomain: UsageDomain,

    @ProtoNumber(2)
    val evidence: Evidence,

    @ProtoNumber(3)
    @Serializable(with = InstantSerializer::class)
    val requestedAt: Instant
)
