package hydraulic.cryptography

import hydraulic.utils.error.UserError
import java.io.InputStream
import java.math.BigInteger
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.RSAPublicKeySpec
import java.time.Instant
import java.time.ZoneOffset
import java.util.Date
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder

/** Reading and writing keys, certificates and certificate signing requests. */
object CryptographicFiles {
    /** Thrown when a key is encrypted and no passphrase was supplied. */
    class PasswordRequiredException(message: String) : Exception(message)

    /** All the certificates in a PEM, DER or PKCS#7 stream, read with [factory] or else an X.509 factory. */
    fun loadCertificatesFrom(stream: InputStream, factory: CertificateFactory?): List<Certificate> =
        (factory ?: CertificateFactory.getInstance("X.509")).generateCertificates(stream.buffered()).toList()

    /**
     * The file is opened and closed here; each certificate in it is returned in file order.
     */
    fun loadCertificatesFrom(path: Path, factory: CertificateFactory?): List<Certificate> =
        path.inputStream().use { loadCertificatesFrom(it, factory) }

    /**
     * Reads a private key with its certificate chain, from a PKCS#12 key store (.p12 or .pfx) or a PEM file that may
     * also hold the certificates. PEM keys may be encrypted (PKCS#8 or OpenSSL style).
     *
     * @throws PasswordRequiredException if the key is encrypted and [passphrase] is null.
     */
    fun loadKeyFrom(path: Path, passphrase: String?): Pair<KeyPair, List<X509Certificate>> {
        // Only a .p12 or .pfx extension (any case) selects PKCS#12; every other file is parsed as
        // PEM.
        if (path.extension.lowercase() in setOf("p12", "pfx")) {
            // A PKCS#12 store always needs a passphrase, while a PEM file needs one only when an
            // encrypted key is reached.
            if (passphrase == null) throw PasswordRequiredException("A passphrase is required to open $path")
            val store = KeyStore.getInstance("PKCS12")
            try {
                path.inputStream().use { store.load(it, passphrase.toCharArray()) }
            } catch (e: java.io.IOException) {
                // KeyStore.load reports a wrong password as an IOException, so it becomes a user
                // error here.
                throw UserError("Could not open $path: the passphrase may be wrong (${e.message})", e)
            }
            // Only the first alias holding a private key is used; certificate-only entries are
            // skipped.
            val alias = store.aliases().toList().firstOrNull { store.isKeyEntry(it) }
                ?: throw UserError("$path holds no private key.")
            val chain = store.getCertificateChain(alias).map { it as X509Certificate }
            // The public key comes from the first certificate of the chain, and the store
            // passphrase also unlocks the key entry.
            return KeyPair(chain.first().publicKey, store.getKey(alias, passphrase.toCharArray()) as PrivateKey) to chain
        }

        val converter = JcaPEMKeyConverter()
        var keyPair: KeyPair? = null
        val certificates = ArrayList<X509Certificate>()
        // Objects are read in file order: a later key replaces an earlier one, and objects of
        // other types are ignored.
        PEMParser(path.readText().reader()).use { parser ->
            while (true) {
                val obj = parser.readObject() ?: break
                when (obj) {
                    is X509CertificateHolder -> certificates += JcaX509CertificateConverter().getCertificate(obj)
                    is PEMKeyPair -> keyPair = converter.getKeyPair(obj)
                    is PEMEncryptedKeyPair -> keyPair = converter.getKeyPair(
                        obj.decryptKeyPair(JcePEMDecryptorProviderBuilder().build(requirePassphrase(passphrase, path)))
                    )
                    is PrivateKeyInfo -> keyPair = keyPairOf(converter.getPrivateKey(obj), path)
                    is PKCS8EncryptedPrivateKeyInfo -> keyPair = keyPairOf(
                        converter.getPrivateKey(
                            obj.decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().build(requirePassphrase(passphrase, path)))
                        ), path
                    )
                }
            }
        }
        return (keyPair ?: throw UserError("$path holds no private key.")) to certificates
    }

    /**
     * Asked for only when an encrypted key is met, so an unencrypted PEM file loads with a null
     * passphrase.
     */
    private fun requirePassphrase(passphrase: String?, path: Path): CharArray =
        passphrase?.toCharArray() ?: throw PasswordRequiredException("The key in $path is encrypted, so a passphrase is required.")

    private fun keyPairOf(key: PrivateKey, path: Path): KeyPair {
        // A bare private key holds no public key; only an RSA CRT key carries the public exponent
        // needed to rebuild it.
        val rsa = key as? RSAPrivateCrtKey ?: throw UserError("Can't work out the public key for the ${key.algorithm} key in $path; use a file that holds the key pair.")
        return KeyPair(KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(rsa.modulus, rsa.publicExponent)), key)
    }

    /** A PEM PKCS#10 certificate signing request for [key], with the X.500 name [subject] (e.g. "CN=Foo, O=Bar"). */
    fun generateCSRForKey(subject: String, key: KeyPair): String {
        val request = JcaPKCS10CertificationRequestBuilder(X500Name(BCStyle.INSTANCE, subject), key.public).build(signerFor(key.private))
        return DelimitedBase64("CERTIFICATE REQUEST", request.encoded).toASCII()
    }

    /**
     * A self-signed code signing certificate for [subject] that depends only on its inputs: the serial number is a hash of
     * the subject and public key, and it's valid for 25 years from [creationDate]. Signatures are deterministic for RSA
     * and Ed25519 keys, so the same key gives the same certificate each time.
     */
    fun generateSelfSignedCertificate(subject: String, key: KeyPair, creationDate: Instant): X509Certificate {
        val name = X500Name(BCStyle.INSTANCE, subject)
        // Signum 1 makes the first 16 hash bytes a positive number under 2^128, as X.509 serials
        // must be positive.
        val serial = BigInteger(1, HashShortcuts.sha256(name.encoded + key.public.encoded).copyOf(16))
        // Years are added on the UTC calendar, so a creation date of 29 February gives an end date
        // of 28 February.
        val notAfter = creationDate.atOffset(ZoneOffset.UTC).plusYears(25).toInstant()
        val holder = JcaX509v3CertificateBuilder(name, serial, Date.from(creationDate), Date.from(notAfter), name, key.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(false))
            .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
            .addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning))
            .build(signerFor(key.private))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    /**
     * Writes [entries] to a PKCS#12 key store protected by [password]. If [editable], the store uses the older 3DES and
     * SHA-1 based encryption that other tools (Keychain Access, Windows, OpenSSL) can import and save again; otherwise
     * the JDK's defaults are used.
     */
    fun saveToPKCS12(path: Path, password: String, editable: Boolean, entries: Array<KeyStore.Entry>) {
        val store = if (editable) KeyStore.getInstance("PKCS12-3DES-3DES", BouncyCastleProvider()) else KeyStore.getInstance("PKCS12")
        // Loading from null initialises an empty store, which must happen before entries can be
        // set.
        store.load(null, null)
        val protection = KeyStore.PasswordProtection(password.toCharArray())
        entries.forEachIndexed { index, entry ->
            store.setEntry("${index + 1}", entry, if (entry is KeyStore.TrustedCertificateEntry) null else protection)
        }
        // The store is sealed with the same password that protects each key entry.
        path.outputStream().use { store.store(it, password.toCharArray()) }
    }

    private fun signerFor(key: PrivateKey): ContentSigner {
        // Maps the key algorithm to a signature algorithm; any other name is passed through
        // unchanged and must itself name a signature algorithm.
        val algorithm = when (key.algorithm) {
            "RSA" -> "SHA256withRSA"
            "EC" -> "SHA256withECDSA"
            "EdDSA" -> "Ed25519"
            else -> key.algorithm
        }
        return JcaContentSignerBuilder(algorithm).build(key)
    }
}
