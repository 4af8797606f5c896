package hydraulic.cryptography

import java.nio.ByteBuffer
import java.security.MessageDigest

object HashShortcuts {
    /**
     * A new digest per call, so callers share no digest state.
     */
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** Hashes the buffer from its position to its limit, leaving it consumed, and resets [md] so it can be reused. */
    fun sha256(buf: ByteBuffer, md: MessageDigest): ByteArray {
        md.update(buf)
        return md.digest()
    }
}

fun ByteArray.sha512(): ByteArray = MessageDigest.getInstance("SHA-512").digest(this)
