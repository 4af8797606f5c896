package hydraulic.conveyor.config.models

import java.security.KeyPair
import java.security.MessageDigest
import java.security.cert.X509Certificate

/** A key with its certificate chain, leaf first, as used for Apple and Windows code signing. */
class X509SigningKey(keyPair: KeyPair, val certificates: List<X509Certificate>) : CodeSigningKey(keyPair) {
    /** SHA-256 of the encoded chain, in hex. */
    val certificatesFingerprint: String by lazy {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each certificate is hashed in list order, so reordering the chain changes the
        // fingerprint.
        certificates.forEach { digest.update(it.encoded) }
        // This yields 64 hex characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun summarize(): String {
        // The leaf is the first certificate; an empty chain makes first() throw
        // NoSuchElementException.
        val leaf = certificates.first()
        return """
            |Subject: ${leaf.subjectX500Principal.name}
            |Issuer: ${leaf.issuerX500Principal.name}
            |Valid: ${leaf.notBefore.toInstant()} to ${leaf.notAfter.toInstant()}
            |Certificate chain fingerprint: $certificatesFingerprint""".trimMargin()
    }
}
