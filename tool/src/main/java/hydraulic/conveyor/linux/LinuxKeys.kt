/*
 * Loads the PGP signing key for Linux packaging lazily, once, from the app's signing-key setting
 * and the Linux config, and builds clear-signers from it tied to the configured contact email.
 */
package hydraulic.conveyor.linux

import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.PGPSigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.cryptography.PGPClearSigner

@LinuxScope
class LinuxKeys(private val appConfig: AppConfig, private val linuxConfig: LinuxConfig) {
    val key : PGPSigningKey by lazy {
        CodeSigningKey.loadFrom(linuxConfig, appConfig.signingKey, CodeSigningKey.Type.PGP, null) as PGPSigningKey
    }

    fun getSigner() : PGPClearSigner = key.signer(linuxConfig.contactEmail)
}
