package hydraulic.cryptography

import java.security.interfaces.EdECPublicKey

object CurvePoints {
    /**
     * The raw 32 byte RFC 8032 encoding of an Ed25519 public key, as used by tools that don't read X.509 keys: the y
     * coordinate little-endian, with the parity of x in the top bit of the last byte.
     */
    fun encodeRaw(key: EdECPublicKey): ByteArray {
        val bigEndian = key.point.y.toByteArray()
        val raw = ByteArray(32)
        // Reverses y into little-endian order, zero-filling the high bytes when toByteArray gives
        // fewer than 32.
        for (i in raw.indices) raw[i] = bigEndian.getOrElse(bigEndian.size - 1 - i) { 0 }
        // The top bit is free because y is below 2^255.
        if (key.point.isXOdd) raw[31] = (raw[31].toInt() or 0x80).toByte()
        return raw
    }
}
