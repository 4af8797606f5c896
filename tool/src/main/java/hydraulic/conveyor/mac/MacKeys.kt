/*
 * Gathers the macOS signing material for a build. One flag is computed once at construction from
 * which key or certificate files exist on disk. The Apple code-signing key, the Sparkle EdDSA key
 * and that key's public string are each loaded only on first access. Reading the public string
 * forces the Sparkle key to load.
 */
package hydraulic.conveyor.mac

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.cryptography.CurvePoints

import java.io.FileNotFoundException
import java.nio.file.Files
import java.security.interfaces.EdECPublicKey
import java.util.Base64

/** Holds the signing keys used when building for macOS. */
@MacScope
class MacKeys(appConfig: AppConfig, macConfig: MacConfig, build: ConveyorBuild) {
    /**
     * With signingKey "derived" and no self-signing, the flag is true if either the certificate
     * file or a file named "derived" under the origin directory exists. Otherwise it checks only
     * for the signingKey path resolved against the origin directory.
     */
    val canNotarizeQuick: Boolean =
        if (macConfig.signingKey == "derived" && !macConfig.isSelfSigned) {
            Files.exists(macConfig.certificateAsPath) || Files.exists(
                build.originDirectory.resolve(
                    macConfig.signingKey
                )
            )
        } else {
            Files.exists(
                build.originDirectory.resolve(
                    macConfig.signingKey
                )
            )
        }

    val codeSigningKey: X509SigningKey? by lazy {
        // A missing key file becomes a single warning and a null key, so callers must handle null
        // rather than catch the exception. The loaded key is cast to X509SigningKey.
        try {
            CodeSigningKey.loadFrom(macConfig, appConfig.signingKey, CodeSigningKey.Type.APPLE, appConfig.passphrase) as X509SigningKey
        } catch (e: FileNotFoundException) {
            PrintUtils.warnOnce(e.message!!)
            null
        }
    }

    val sparkleSigningKey: EdDSASigningKey by lazy {
        loadSparkleSigningKey(appConfig)
    }

    val sparklePublicKeyAsString: String by lazy {
        // Encodes the raw EdDSA public point with the standard Base64 alphabet.
        Base64.getEncoder().encodeToString(CurvePoints.encodeRaw(sparkleSigningKey.keyPair.public as EdECPublicKey))
    }
}
