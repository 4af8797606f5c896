package hydraulic.cryptography

import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.time.Instant
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.openpgp.PGPSecretKey
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair

/**
 * Makes OpenPGP cleartext signatures (as in apt's InRelease files) with an RSA key pair. The PGP key is built from
 * [keyPair] with [creationDate] as its creation and self-signature time and [userId] as its user ID, so the same inputs
 * always give the same key and fingerprint.
 */
class PGPClearSigner(keyPair: KeyPair, creationDate: Instant, userId: String) {
    /**
     * The fixed creation time goes into the key packet, so the key ID and fingerprint don't depend
     * on when this runs.
     */
    private val pgpKeyPair = JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, keyPair, Date.from(creationDate))

    private val secretKey: PGPSecretKey = run {
        // The self-signature's time is fixed too, so with RSA's deterministic signatures the whole
        // public key block repeats for the same inputs.
        val hashed = PGPSignatureSubpacketGenerator().apply {
            setSignatureCreationTime(false, Date.from(creationDate))
            setKeyFlags(false, KeyFlags.CERTIFY_OTHER or KeyFlags.SIGN_DATA)
            setPreferredHashAlgorithms(false, intArrayOf(HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA256))
            setIssuerFingerprint(false, pgpKeyPair.publicKey)
        }
        // A null encryptor leaves the secret key unprotected, which is why privateKeyBytes can be
        // imported without a passphrase.
        PGPSecretKey(
            PGPSignature.POSITIVE_CERTIFICATION, pgpKeyPair, userId,
            JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1),
            hashed.generate(), null, contentSigner(), null
        )
    }

    /** The public key, ASCII armored, for users to import into their keyrings. */
    val publicKeyText: String by lazy {
        val out = ByteArrayOutputStream()
        ArmoredOutputStream.builder().clearHeaders().build(out).use { secretKey.publicKey.encode(it) }
        out.toString(Charsets.UTF_8)
    }

    /** The unencrypted secret key in OpenPGP binary form, as `gpg --import` reads it. */
    val privateKeyBytes: ByteArray get() = secretKey.encoded

    /**
     * Returns [text] as a cleartext signed message signed with SHA-512. As OpenPGP defines, trailing spaces and the final
     * line ending aren't covered by the signature, and line endings are signed as CRLF.
     */
    fun clearSign(text: String): String {
        // Line endings are normalised and one final newline dropped, so "a\r\nb\n" becomes ["a",
        // "b"] rather than gaining an empty last line.
        val lines = text.replace("\r\n", "\n").removeSuffix("\n").split("\n")
        val generator = PGPSignatureGenerator(contentSigner()).apply {
            init(PGPSignature.CANONICAL_TEXT_DOCUMENT, pgpKeyPair.privateKey)
            setHashedSubpackets(PGPSignatureSubpacketGenerator().apply {
                // Unlike the key, each message signature takes the current time, so two calls on
                // the same text give different output.
                setSignatureCreationTime(false, Date())
                setIssuerFingerprint(false, pgpKeyPair.publicKey)
            }.generate())
            setUnhashedSubpackets(PGPSignatureSubpacketGenerator().apply { setIssuerKeyID(false, pgpKeyPair.keyID) }.generate())
            // The hashed text is "a \nb\n" → "a\r\nb": trailing blanks stripped, CRLF between
            // lines, no final line ending.
            update(lines.joinToString("\r\n") { it.trimEnd(' ', '\t') }.toByteArray())
        }
        val out = ByteArrayOutputStream()
        val armor = ArmoredOutputStream.builder().clearHeaders().build(out)
        // The Hash header declared here must match the SHA-512 that contentSigner uses.
        armor.beginClearText(HashAlgorithmTags.SHA512)
        // The armor stream dash-escapes lines that start with '-'.
        for (line in lines) armor.write((line + "\n").toByteArray())
        armor.endClearText()
        generator.generate().encode(BCPGOutputStream(armor))
        // Closing writes the armor trailer, so the buffer is complete only after this.
        armor.close()
        return out.toString(Charsets.UTF_8)
    }

    private fun contentSigner() = JcaPGPContentSignerBuilder(pgpKeyPair.publicKey.algorithm, HashAlgorithmTags.SHA512)
}
