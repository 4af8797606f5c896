package hydraulic.conveyor.config.models

import hydraulic.cryptography.PGPClearSigner
import java.security.KeyPair
import java.time.Instant

/** A key for signing Linux package repositories. [creationDate] is the PGP key's creation time. */
class PGPSigningKey(keyPair: KeyPair, val creationDate: Instant) : CodeSigningKey(keyPair) {
    /** A signer whose key carries the user ID [email]. */
    fun signer(email: String): PGPClearSigner = PGPClearSigner(keyPair, creationDate, email)
}
