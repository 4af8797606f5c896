/*
 * Parses the signing-key value into RootEntropy with the config's passphrase. Only a missing
 * passphrase becomes a UserError; other failures propagate.
 */
package hydraulic.conveyor.config.views

import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError

/**
 * Parses the `app.signing-key` words with the app's passphrase.
 */
internal class AppConfigSigningKeyConverter(private val cfg: AppConfig) : (Any?) -> RootEntropy {
    override fun invoke(value: Any?): RootEntropy = try {
        // A value that isn't a String fails this cast.
        RootEntropy.parse(value as String, cfg.passphrase, purpose = "conveyor")
    } catch (e: CryptographicFiles.PasswordRequiredException) {
        throw UserError(e)
    }
}
