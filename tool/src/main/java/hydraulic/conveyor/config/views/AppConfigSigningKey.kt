package hydraulic.conveyor.config.views

import hydraulic.cryptography.RootEntropy

/**
 * Reads and converts the signing key each time it is invoked, so every call rereads the config.
 */
internal class AppConfigSigningKey(private val cfg: AppConfig) : () -> RootEntropy {
    override fun invoke(): RootEntropy {
        // The property name decides the config key that is read ("signing-key").
        val signingKey: RootEntropy by AppConfigSigningKeyProvider<Any?, RootEntropy>(
            cfg.config,
            AppConfigSigningKeyType().type,
            AppConfigSigningKeyConverter(cfg)
        )
        // Any missing key or conversion failure is thrown as a ConfigException on this access.
        return signingKey
    }
}
