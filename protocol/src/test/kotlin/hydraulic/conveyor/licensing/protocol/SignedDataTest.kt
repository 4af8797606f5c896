/*
 * Checks that an Authorization signed with an Ed25519 key pair survives the protobuf round trip
 * and is only accepted against the signer's public key. It also checks that a changed payload
 * fails verification and that an Authorization whose expiry equals its start is refused. The fixed
 * `now` keeps every timestamp deterministic.
 */
package hydraulic.conveyor.licensing.protocol

import java.net.URI
import java.security.KeyPairGenerator
import java.security.SignatureException
import java.time.Instant
import kotlinx.serialization.serializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SignedDataTest {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val now = Instant.ofEpochMilli(1_700_000_000_000)
    private val domain = ConveyorUsageDomain(URI("https://example.com/downloads/"))
    /**
     * Valid for one hour from now, carrying "hello" as the every-launch message.
     */
    private val auth = Authorization(domain, ConveyorEvidence("key"), now, now.plusSeconds(3600), "hello")

    @Test
    fun signedAuthorizationLoadsWithTheRightKeyOnly() {
        val bytes = SignedData.sign(auth, keys)
        val signed = licenseProtobufs.decodeFromByteArray(serializer<SignedData>(), bytes)
        // The payload is decoded as an Authorization only after checkPublicKeyIsIn has accepted
        // the outer SignedData's key.
        val loaded = licenseProtobufs.decodeFromByteArray(serializer<Authorization>(), signed.checkPublicKeyIsIn(setOf(keys.public)).bytes)
        assertEquals(domain, loaded.forDomain)
        assertEquals(ConveyorEvidence("key"), loaded.evidence)
        assertEquals(now.plusSeconds(3600), loaded.expiresAt)
        assertEquals("hello", loaded.everyLaunchMessage)

        val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // A key set without the signer's key fails with WrongKeyException rather than a signature
        // error.
        assertThrows<SignedData.WrongKeyException> { SignedData.load<Authorization>(bytes, setOf(other.public)) }
    }

    @Test
    fun alteredPayloadAndBadLifetimeAreRefused() {
        val bytes = SignedData.sign(auth, keys)
        // Flip a byte of the payload, which starts after its field tag and length.
        val altered = bytes.copyOf().also { it[5] = (it[5].toInt() xor 1).toByte() }
        // With the right key, a changed payload fails signature verification instead.
        assertThrows<SignatureException> { SignedData.load<Authorization>(altered, setOf(keys.public)) }
        // A zero-length lifetime, created and expiring at the same instant, is refused on
        // construction.
        assertThrows<IllegalStateException> { Authorization(domain, ConveyorEvidence(), now, now) }
    }
}
