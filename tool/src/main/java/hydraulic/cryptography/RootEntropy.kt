package hydraulic.cryptography

import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.utils.error.UserError
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec
import java.security.spec.RSAPrivateCrtKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.digests.SHAKEDigest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.web3j.crypto.MnemonicUtils

/**
 * The root key: random bytes from which every signing key is derived deterministically, so the same root gives the
 * same keys on every run and machine, plus the time it was created (used as the PGP key creation time).
 *
 * It's stored as 24 words of the BIP39 English word list. The words encode 32 bytes: a format byte, the creation time
 * in seconds, [ENTROPY_SIZE] bytes of entropy (XOR-ed with a scrypt stream of the passphrase when there is one) and a
 * check value, an HMAC of the rest keyed by the passphrase-derived key or by the purpose. So a wrong passphrase or a
 * key made for another purpose is refused instead of giving a wrong key.
 */
class RootEntropy private constructor(private val entropy: ByteArray, val creationDate: Instant) {
    /** The root as words, encrypted with [passphrase] if it's not null. */
    fun toWords(passphrase: String?, purpose: String): String {
        // The header stays in clear so parse can read the format and date before deriving keys; it
        // also salts scrypt and is covered by the check.
        val header = header(if (passphrase != null) FORMAT_ENCRYPTED else FORMAT_PLAIN, creationDate)
        val (stream, checkKey) = keys(passphrase, purpose, header)
        val payload = header + xor(entropy, stream)
        // 5 header + 20 entropy + 7 check bytes = 32 bytes = 256 bits, which BIP39 turns into 24
        // words. The check covers the plain entropy, so verifying it proves the passphrase.
        return MnemonicUtils.generateMnemonic(payload + check(checkKey, header + entropy))
    }

    /**
     * Derives the key pair for [type]: HKDF-SHA-512 of the entropy labelled with the type name gives a seed, which is
     * the Ed25519 private key for Sparkle, or drives a SHAKE-256 stream from which the RSA primes are picked.
     */
    fun deriveKeyPairFromRoot(type: CodeSigningKey.Type): KeyPair {
        val seed = ByteArray(32)
        HKDFBytesGenerator(SHA512Digest()).apply {
            // The type name is part of the HKDF info, so renaming an enum constant changes every
            // key derived for it.
            init(HKDFParameters(entropy, null, "hydraulic root key: ${type.name}".toByteArray()))
            generateBytes(seed, 0, seed.size)
        }
        return when (type) {
            CodeSigningKey.Type.SPARKLE -> ed25519(seed)
            // The key size is part of the derivation: changing 2048 or 3072 gives a different key
            // from the same root.
            CodeSigningKey.Type.APPLE -> rsa(2048, seed)
            CodeSigningKey.Type.WINDOWS, CodeSigningKey.Type.PGP -> rsa(3072, seed)
        }
    }

    override fun equals(other: Any?) = other is RootEntropy && entropy.contentEquals(other.entropy) && creationDate == other.creationDate
    /**
     * Leaves out the date, which is consistent with equals because equal objects have equal
     * entropy.
     */
    override fun hashCode() = entropy.contentHashCode()
    override fun toString() = "RootEntropy(created $creationDate)"

    companion object {
        private const val ENTROPY_SIZE = 20
        private const val CHECK_SIZE = 7
        private const val FORMAT_PLAIN: Byte = 1
        private const val FORMAT_ENCRYPTED: Byte = 2

        /** Fresh random root entropy created now. */
        @JvmStatic
        fun create(): RootEntropy =
            RootEntropy(ByteArray(ENTROPY_SIZE).also { SecureRandom().nextBytes(it) }, Instant.now().truncatedTo(ChronoUnit.SECONDS))

        /**
         * Reads words made by [toWords] with the same [purpose].
         *
         * @throws CryptographicFiles.PasswordRequiredException if the words are encrypted and [passphrase] is null.
         * @throws UserError if the words are malformed or the passphrase is wrong.
         */
        @JvmStatic
        fun parse(text: String, passphrase: String?, purpose: String): RootEntropy {
            val bytes = try {
                // Case and spacing are normalised, e.g. "  Abandon\n ability" → "abandon ability";
                // generateEntropy checks the words and the BIP39 checksum.
                MnemonicUtils.generateEntropy(text.trim().lowercase().split(Regex("\\s+")).joinToString(" "))
            } catch (e: IllegalArgumentException) {
                throw UserError("The root key words are not valid (${e.message}). Check them for typos.", e)
            }
            val format = bytes[0]
            // 32 bytes are expected: 5 header, 20 entropy and 7 check.
            UserError.verify(bytes.size == 5 + ENTROPY_SIZE + CHECK_SIZE && (format == FORMAT_PLAIN || format == FORMAT_ENCRYPTED),
                "The root key words are not in a format this version understands.")
            if (format == FORMAT_ENCRYPTED && passphrase == null)
                throw CryptographicFiles.PasswordRequiredException("The root key is encrypted, so its passphrase is required.")
            val header = bytes.copyOfRange(0, 5)
            // Read as unsigned to match the low 32 bits written by header(), so dates up to 2106
            // round-trip.
            val creationDate = Instant.ofEpochSecond(ByteBuffer.wrap(header, 1, 4).int.toUInt().toLong())
            // An unencrypted root ignores any passphrase given, as that may be meant for key stores or HSMs.
            val (stream, checkKey) = keys(if (format == FORMAT_ENCRYPTED) passphrase else null, purpose, header)
            val entropy = xor(bytes.copyOfRange(5, 5 + ENTROPY_SIZE), stream)
            val expected = check(checkKey, header + entropy)
            // Compared with isEqual so the time taken doesn't depend on where the bytes first
            // differ.
            if (!MessageDigest.isEqual(expected, bytes.copyOfRange(5 + ENTROPY_SIZE, bytes.size))) {
                throw UserError(
                    if (format == FORMAT_ENCRYPTED) "The passphrase for the root key is incorrect."
                    else "The root key words were not made for use with $purpose."
                )
            }
            return RootEntropy(entropy, creationDate)
        }

        private fun header(format: Byte, creationDate: Instant): ByteArray =
            ByteBuffer.allocate(5).put(format).putInt(creationDate.epochSecond.toInt()).array()

        /** The stream XOR-ed with the entropy (zeros without a passphrase) and the key for the check value. */
        private fun keys(passphrase: String?, purpose: String, header: ByteArray): Pair<ByteArray, ByteArray> {
            // Without a passphrase the stream is all zeros, so the XOR leaves the entropy as it
            // is, and the check is keyed by the purpose alone.
            if (passphrase == null) return ByteArray(ENTROPY_SIZE) to purpose.toByteArray()
            // scrypt with N = 2^15, r = 8, p = 1 needs 128·r·N = 32 MiB; its 52 output bytes are
            // split into a 20 byte stream and a 32 byte check key.
            val derived = SCrypt.generate(passphrase.toByteArray(), purpose.toByteArray() + header, 1 shl 15, 8, 1, ENTROPY_SIZE + 32)
            return derived.copyOfRange(0, ENTROPY_SIZE) to derived.copyOfRange(ENTROPY_SIZE, derived.size)
        }

        /**
         * HMAC-SHA-256 truncated to 7 bytes, a 56 bit check.
         */
        private fun check(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data).copyOf(CHECK_SIZE)

        /**
         * The result has a's length, so b must be at least that long.
         */
        private fun xor(a: ByteArray, b: ByteArray) = ByteArray(a.size) { (a[it].toInt() xor b[it].toInt()).toByte() }

        private fun ed25519(seed: ByteArray): KeyPair {
            val factory = KeyFactory.getInstance("Ed25519")
            // The seed is the Ed25519 private key; the public key is wrapped in
            // SubjectPublicKeyInfo so the JDK factory can read it.
            val publicKey = Ed25519PrivateKeyParameters(seed).generatePublicKey().encoded
            val spki = SubjectPublicKeyInfo(AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519), publicKey)
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(spki.encoded)),
                factory.generatePrivate(EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed))
            )
        }

        /**
         * An RSA key with public exponent 65537 whose primes are the next primes after numbers read from a SHAKE-256
         * stream of [seed]. This is written out here, rather than left to a key pair generator, so that the result can't
         * change with the library or JDK version.
         */
        private fun rsa(bits: Int, seed: ByteArray): KeyPair {
            // A SecureRandom whose nextBytes reads the SHAKE-256 stream, so BigInteger's random
            // constructor draws deterministic bytes and call order fixes the primes.
            val random = object : SecureRandom() {
                private val xof = SHAKEDigest(256).apply { update(seed, 0, seed.size) }
                override fun nextBytes(bytes: ByteArray) {
                    xof.doOutput(bytes, 0, bytes.size)
                }
            }
            val e = BigInteger.valueOf(65537)
            fun prime(): BigInteger {
                while (true) {
                    // Setting the top two bits keeps p·q at the full key size; nextProbablePrime
                    // can spill into an extra bit, so the length is checked, and p−1 must be
                    // coprime to e so d exists.
                    val p = BigInteger(bits / 2, random).setBit(bits / 2 - 1).setBit(bits / 2 - 2).nextProbablePrime()
                    if (p.bitLength() == bits / 2 && p.subtract(BigInteger.ONE).gcd(e) == BigInteger.ONE) return p
                }
            }
            var p = prime()
            var q = prime()
            // The two primes must differ for a valid modulus.
            while (p == q) q = prime()
            // Keeps p > q, so the CRT coefficient is q's inverse modulo p as the key spec expects.
            if (p < q) p = q.also { q = p }
            val n = p.multiply(q)
            // d is taken modulo (p−1)(q−1).
            val d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)))
            val factory = KeyFactory.getInstance("RSA")
            return KeyPair(
                factory.generatePublic(RSAPublicKeySpec(n, e)),
                factory.generatePrivate(
                    RSAPrivateCrtKeySpec(
                        n, e, d, p, q,
                        d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), q.modInverse(p)
                    )
                )
            )
        }
    }
}
