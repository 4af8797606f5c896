package hydraulic.conveyor.mac

import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.views.AppConfig

/** The Ed25519 key that signs Sparkle updates, derived from the app's root signing key. */
fun loadSparkleSigningKey(appConfig: AppConfig): EdDSASigningKey =
    EdDSASigningKey(appConfig.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.SPARKLE))
