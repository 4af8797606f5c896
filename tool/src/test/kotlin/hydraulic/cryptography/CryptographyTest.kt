/*
 * Tests the chain from a word list to usable signing material: RootEntropy turns words into a
 * root, the root derives one key pair per CodeSigningKey.Type, and those pairs feed CSR and
 * self-signed certificate generation, PKCS#12 and PEM key files, and PGP clear-signing. The
 * companion object parses the fixed WORDS once and derives every key up front, so the derivation,
 * certificate and signing tests all share the same deterministic pairs. Outputs are checked with
 * independent Bouncy Castle and JCA parsers and verifiers, not only read back through the code
 * under test, so an encoding mismatch shows up as a failed parse or verify.
 */
package hydraulic.cryptography

import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.EdECPublicKey
import java.security.interfaces.RSAPublicKey
import java.time.Instant
import kotlin.io.path.writeText
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CryptographyTest {
    companion object {
        // Made once by RootEntropy.create().toWords(null, "conveyor"). The keys derived from it must never change,
        // because certificates get issued against CSRs made from them.
        const val WORDS = "accident flight fabric foil over amazing cross chef predict struggle symptom shoot soldier slot flat mixed time use tooth runway seat cash brother three"
        /**
         * A null passphrase works here only because WORDS is unencrypted, and the purpose string
         * has to match the one given to toWords, since words() shows an encrypted list being
         * rejected under a different purpose.
         */
        val root = RootEntropy.parse(WORDS, null, "conveyor")
        /**
         * associateWith over values() yields exactly one entry per enum constant, so adding a
         * constant makes the fingerprint map in derivation() stop matching until its fingerprint
         * is added there too.
         */
        val keys = CodeSigningKey.Type.values().associateWith { root.deriveKeyPairFromRoot(it) }

        /**
         * Formatting a Byte with %02x gives its unsigned two-digit value, so the bytes 10 and -1
         * become "0aff".
         */
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }

    @Test
    fun words() {
        val fresh = RootEntropy.create()
        assertEquals(fresh, RootEntropy.parse(fresh.toWords(null, "conveyor"), null, "conveyor"))
        // An unencrypted root ignores a passphrase, which may be meant for key stores.
        assertEquals(fresh, RootEntropy.parse(fresh.toWords(null, "conveyor"), "for the HSM", "conveyor"))
        val encrypted = fresh.toWords("secret", "conveyor")
        // Leading spaces, upper case, newlines between words and a trailing newline must all be
        // accepted when the same words are read back.
        val parsed = RootEntropy.parse("  " + encrypted.uppercase().replace(" ", "\n ") + "\n", "secret", "conveyor")
        assertEquals(fresh, parsed)
        assertEquals(fresh.creationDate, parsed.creationDate)

        // A missing passphrase raises its own exception type, distinct from the UserError raised
        // below for a wrong passphrase, a wrong purpose, a swapped word or text that is not a word
        // list.
        assertThrows<CryptographicFiles.PasswordRequiredException> { RootEntropy.parse(encrypted, null, "conveyor") }
        assertThrows<UserError> { RootEntropy.parse(encrypted, "wrong", "conveyor") }
        assertThrows<UserError> { RootEntropy.parse(encrypted, "secret", "other purpose") }
        // Replacing a single word must be rejected rather than quietly yielding a different root.
        assertThrows<UserError> { RootEntropy.parse(WORDS.replace("accident", "actor"), null, "conveyor") }
        assertThrows<UserError> { RootEntropy.parse("not a key", null, "conveyor") }
    }

    @Test
    fun derivation() {
        // The creation date is part of the root recorded in WORDS, so it is fixed to this exact
        // second.
        assertEquals(Instant.ofEpochSecond(1797080493), root.creationDate)
        // Each fingerprint is the SHA-256 of the key's X.509 public encoding, so any change in
        // derivation for any type changes its entry below.
        val fingerprints = keys.mapValues { (_, pair) -> hex(HashShortcuts.sha256(pair.public.encoded)) }
        assertEquals(
            mapOf(
                CodeSigningKey.Type.APPLE to "38604434d3b2c8f30ef0decc8d34c3cdada268f033a8552b0e1f6ed47d062104",
                CodeSigningKey.Type.WINDOWS to "39a7c03fbbd8200f3033e21aff851c66245134f6ce3fbc958de4f46177806deb",
                CodeSigningKey.Type.PGP to "fcfd9c2e19d0b66b3d9d778b7791637a9edbbdfaf28cc399b30867c4f2183f27",
                CodeSigningKey.Type.SPARKLE to "6a3b094728ee1a9b101a6a3129f43bdac945b28cbf711c4ae9ffd259e77dbb52",
            ), fingerprints
        )
        // APPLE must derive 2048-bit RSA and WINDOWS 3072-bit RSA.
        assertEquals(2048, (keys.getValue(CodeSigningKey.Type.APPLE).public as RSAPublicKey).modulus.bitLength())
        assertEquals(3072, (keys.getValue(CodeSigningKey.Type.WINDOWS).public as RSAPublicKey).modulus.bitLength())
        // The WINDOWS and PGP types must not end up sharing one public key.
        assertNotEquals(keys.getValue(CodeSigningKey.Type.WINDOWS).public, keys.getValue(CodeSigningKey.Type.PGP).public)

        // The Sparkle key is an Ed25519 pair that signs; its raw form is what ends the X.509 encoding.
        val sparkle = keys.getValue(CodeSigningKey.Type.SPARKLE)
        val signature = Signature.getInstance("Ed25519").run { initSign(sparkle.private); update(WORDS.toByteArray()); sign() }
        assertTrue(Signature.getInstance("Ed25519").run { initVerify(sparkle.public); update(WORDS.toByteArray()); verify(signature) })
        val encoded = sparkle.public.encoded
        // An Ed25519 X.509 encoding is a fixed header followed by the 32-byte public point, so for
        // a 44-byte encoding the slice is bytes 12 to 44, and encodeRaw must return exactly that.
        assertArrayEquals(encoded.copyOfRange(encoded.size - 32, encoded.size), CurvePoints.encodeRaw(sparkle.public as EdECPublicKey))
    }

    @Test
    fun certificatesAndKeyFiles(@TempDir dir: Path) {
        val key = keys.getValue(CodeSigningKey.Type.WINDOWS)
        // The subject is given as a DN string and the result is PEM text.
        val csrText = CryptographicFiles.generateCSRForKey("CN=Example Ltd, O=Example Ltd, C=GB", key)
        assertTrue(csrText.startsWith("-----BEGIN CERTIFICATE REQUEST-----\n"))
        val csr = PEMParser(csrText.reader()).readObject() as PKCS10CertificationRequest
        assertEquals(X500Name(BCStyle.INSTANCE, "CN=Example Ltd, O=Example Ltd, C=GB"), csr.subject)
        assertArrayEquals(key.public.encoded, csr.subjectPublicKeyInfo.encoded)
        // A valid signature under the key embedded in the CSR shows it was signed with the
        // matching private key.
        assertTrue(csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.subjectPublicKeyInfo)))

        val certificate = CryptographicFiles.generateSelfSignedCertificate("CN=Example Ltd", key, root.creationDate)
        // Generation must be deterministic: the same name, key and date give byte-identical
        // certificates.
        assertArrayEquals(certificate.encoded, CryptographicFiles.generateSelfSignedCertificate("CN=Example Ltd", key, root.creationDate).encoded)
        // X509Certificate.verify returns nothing and throws if the signature does not check out
        // against this key.
        certificate.verify(key.public)
        val certificateFile = dir.resolve("cert.pem").apply { writeText(DelimitedBase64("CERTIFICATE", certificate.encoded).toASCII()) }
        assertEquals(listOf(certificate), CryptographicFiles.loadCertificatesFrom(certificateFile, null))

        // What `keys export` writes can be read back as a signing key.
        val p12 = dir.resolve("apple.p12")
        CryptographicFiles.saveToPKCS12(p12, "conveyor", true, arrayOf(KeyStore.PrivateKeyEntry(key.private, arrayOf(certificate))))
        // Reading back gives both the key pair and the certificate chain that were stored.
        val (pair, chain) = CryptographicFiles.loadKeyFrom(p12, "conveyor")
        assertEquals(key.private, pair.private)
        assertEquals(listOf(certificate), chain)
        // Without a password the PKCS#12 file cannot be opened, which is reported as
        // PasswordRequiredException.
        assertThrows<CryptographicFiles.PasswordRequiredException> { CryptographicFiles.loadKeyFrom(p12, null) }
        // The PEM file holds only the PKCS#8 private key, yet the loaded pair must still carry the
        // matching public key.
        val pem = dir.resolve("windows.key").apply { writeText(DelimitedBase64("PRIVATE KEY", key.private.encoded).toASCII()) }
        assertEquals(key.public, CryptographicFiles.loadKeyFrom(pem, null).first.public)
    }

    @Test
    fun clearSigning() {
        val signer = PGPClearSigner(keys.getValue(CodeSigningKey.Type.PGP), root.creationDate, "packages@example.com")
        // Building a second signer from the same key, date and user ID must give identical public
        // key text.
        assertEquals(signer.publicKeyText, PGPClearSigner(keys.getValue(CodeSigningKey.Type.PGP), root.creationDate, "packages@example.com").publicKeyText)
        // The sample covers every cleartext edge case: a line starting with dashes, trailing
        // spaces, an empty line, a line starting with a space and a final newline.
        val text = "Origin: Example\n-----BEGIN looks like armor\nTrailing spaces:   \n\nSHA256:\n abc 12 main/binary-amd64/Packages\n"
        val signed = signer.clearSign(text)
        // OpenPGP cleartext signing dash-escapes any line that starts with "-", so "-----BEGIN"
        // must appear as "- -----BEGIN".
        assertTrue(signed.startsWith("-----BEGIN PGP SIGNED MESSAGE-----\nHash: SHA512\n\nOrigin: Example\n- -----BEGIN"), signed)

        // Verify it as any OpenPGP implementation would, reading back the cleartext and the public key.
        val armor = ArmoredInputStream(signed.byteInputStream())
        // Bytes are read only while the armor stream reports cleartext, so this collects the
        // un-escaped message and stops where the signature block begins.
        val clear = generateSequence { armor.read().takeIf { it >= 0 && armor.isClearText } }.map { it.toByte() }.toList().toByteArray()
        assertEquals(text, clear.toString(Charsets.UTF_8))
        val signature = (JcaPGPObjectFactory(armor).nextObject() as PGPSignatureList)[0]
        val publicKey = PGPPublicKeyRing(ArmoredInputStream(signer.publicKeyText.byteInputStream()), JcaKeyFingerprintCalculator()).publicKey
        assertEquals(listOf("packages@example.com"), publicKey.userIDs.asSequence().toList())
        signature.init(JcaPGPContentVerifierBuilderProvider(), publicKey)
        // A text signature covers the canonical form: the final newline is dropped, trailing
        // whitespace is stripped from each line and lines are joined with CRLF, so "Trailing
        // spaces:   " is hashed as "Trailing spaces:".
        signature.update(text.removeSuffix("\n").lines().joinToString("\r\n") { it.trimEnd() }.toByteArray())
        assertTrue(signature.verify())
    }
}
