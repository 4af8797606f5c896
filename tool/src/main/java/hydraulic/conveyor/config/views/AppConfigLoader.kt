package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigResolveOptions
import hydraulic.config.ExecIncluder
import hydraulic.conveyor.app.ConfigAppViewConverter
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.exists

/** The classpath resource holding the built-in defaults. */
const val BUILT_IN_DEFAULTS_RESOURCE = "hydraulic/conveyor/config/defaults.conf"

/**
 * Loads the app config the way every command sees it: [configFile] (normally conveyor.conf in the current
 * directory), over the user's [userDefaultsFile] (skipped if null or absent), over the built-in defaults. Keys the
 * app doesn't set are then calculated by [AppConfigEnhancer] before the whole config is resolved. Includes that run
 * commands are handled according to [mode]. Config errors are reported as [UserError]s naming the file and key.
 */
fun loadAppConfig(
    configFile: Path,
    userDefaultsFile: Path?,
    passphrase: String?,
    mode: ExecIncluder.Mode = ExecIncluder.Mode.EXECUTE,
): AppConfig = try {
    // This is checked before parsing, so a missing file gets a message with the absolute path.
    UserError.verify(configFile.exists(), "There is no config file at ${configFile.toAbsolutePath()}")
    val options = ConfigParseOptions.defaults().setIncluder(ExecIncluder(mode))
    val project = ConfigFactory.parseFile(configFile.toFile(), options)
    // A user defaults file that is null or doesn't exist counts as an empty config.
    val user = userDefaultsFile?.takeIf { it.exists() }?.let { ConfigFactory.parseFile(it.toFile(), options) } ?: ConfigFactory.empty()
    val builtIn = ConfigFactory.parseResources(AppConfig::class.java.classLoader, BUILT_IN_DEFAULTS_RESOURCE, options)
    // Substitutions that depend on calculated keys stay unresolved until those keys are in.
    val partial = project.withFallback(user).withFallback(builtIn).resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))
    val origin = project.origin()
    // The enhancer sees only the app subtree. Its calculated keys go back under app as a fallback,
    // so explicit values always win.
    val calculated: Config = AppConfigEnhancer(origin).enhance(if (partial.hasPath("app")) partial.getConfig("app") else ConfigFactory.empty())
    // This resolve doesn't allow unresolved values, so any substitution still open fails here and
    // is reported as a UserError.
    val root = partial.withFallback(calculated.atPath("app")).resolve()
    ConfigAppViewConverter(passphrase)(root, origin)
} catch (e: ConfigException) {
    // A ConfigException without a message falls back to its string form.
    throw UserError(e.message ?: e.toString(), e)
}
