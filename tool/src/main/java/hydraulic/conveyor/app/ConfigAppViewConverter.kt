package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

import hydraulic.conveyor.config.views.AppConfig

/**
 * Turns a config into an [AppConfig] view, passing along any passphrase given on the command line.
 */
class ConfigAppViewConverter(private val passphraseFromCLI: String?) : (Config, ConfigOrigin) -> AppConfig {
    override fun invoke(config: Config, initialOrigin: ConfigOrigin): AppConfig {
        // The command-line passphrase, possibly null, is handed unchanged to every AppConfig built
        // by this converter.
        return AppConfig(config, initialOrigin, passphraseFromCLI)
    }
}
