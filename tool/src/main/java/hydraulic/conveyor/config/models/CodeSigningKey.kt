package hydraulic.conveyor.config.models

import hydraulic.conveyor.config.views.KeyConfig
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import java.io.FileNotFoundException
import java.nio.file.Path
import java.security.KeyPair
import java.security.cert.X509Certificate
import kotlin.io.path.exists

/** A key pair used to sign what is built for one platform. */
abstract class CodeSigningKey(val keyPair: KeyPair) {
    enum class Type { APPLE, WINDOWS, PGP, SPARKLE }

    companion object {
        /**
         * Loads the key [keyConfig] asks for. A "derived" key comes from [root]; its certificate is self-signed for
         * the configured name, or read from the certificate file. Any other value names a key file (PKCS#12 or PEM,
         * opened with [passphrase]); if it holds no certificates they are read from the certificate file.
         *
         * @throws FileNotFoundException if a file the config names doesn't exist.
         */
        fun loadFrom(keyConfig: KeyConfig, root: RootEntropy, type: Type, passphrase: String?): CodeSigningKey {
            val keyPair: KeyPair
            // This stays empty for derived keys and for key files without a chain; the APPLE and
            // WINDOWS branch fills it below.
            var certificates: List<X509Certificate> = emptyList()
            if (keyConfig.signingKey == "derived") {
                keyPair = root.deriveKeyPairFromRoot(type)
            } else {
                val keyPath = keyConfig.signingKeyAsPath
                if (!keyPath.exists())
                    throw FileNotFoundException("The signing key file $keyPath doesn't exist.")
                // The destructured pair assigns both the val and the var in one step.
                CryptographicFiles.loadKeyFrom(keyPath, passphrase).let { (pair, chain) -> keyPair = pair; certificates = chain }
            }
            return when (type) {
                // PGP and Sparkle keys take no certificates, so any chain read from the key file
                // is dropped here.
                Type.PGP -> PGPSigningKey(keyPair, root.creationDate)
                Type.SPARKLE -> EdDSASigningKey(keyPair)
                Type.APPLE, Type.WINDOWS -> {
                    val subject = keyConfig.selfSignedSubject
                    // A chain from the key file wins over both selfSignedSubject and the
                    // certificate file.
                    if (certificates.isEmpty()) certificates = when {
                        // The certificate is dated with root.creationDate, the same date the PGP
                        // key gets.
                        subject != null -> listOf(CryptographicFiles.generateSelfSignedCertificate(subject, keyPair, root.creationDate))
                        else -> loadCertificates(keyConfig.certificateAsPath)
                    }
                    X509SigningKey(keyPair, certificates)
                }
            }
        }

        private fun loadCertificates(path: Path): List<X509Certificate> {
            if (!path.exists())
                throw FileNotFoundException("The certificate file $path doesn't exist.")
            // No password is passed. Any entry that isn't an X.509 certificate makes the cast
            // throw ClassCastException.
            return CryptographicFiles.loadCertificatesFrom(path, null).map { it as X509Certificate }
        }
    }
}
