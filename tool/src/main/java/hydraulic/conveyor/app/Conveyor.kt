/*
 * Root picocli command: it holds the global flags and the --passphrase option, picks per-OS user
 * folders for cache, data and settings, and lazily loads conveyor.conf merged with the user's
 * defaults file. The passphrase option feeds loadAppConfig on the first read of config, so config
 * must only be read after picocli has parsed the command line. maybeAskForPassphrase then fills in
 * a missing passphrase from the console only when the signing key turns out to be encrypted.
 * Progress goes to the consumer given to trackProgressWith, else to the global default.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.Machine
import hydraulic.app.impl.BaseFlags
import hydraulic.app.impl.InternalAccess
import hydraulic.app.impl.defaultGlobalProgressTracker
import hydraulic.app.impl.versionArray
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.loadAppConfig
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.os.OperatingSystemPaths
import java.nio.file.Path
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option

/**
 * The root command. Subcommands reach the options, user directories and project config through it.
 */
@Command(
	name = "conveyor",
	description = ["Packages apps for Windows, macOS and Linux, with the site they are downloaded and updated from."],
	versionProvider = Conveyor.VersionProvider::class,
	subcommands = [KeysCommand::class, GenerateCommand::class, MakeCommand::class]
)
class Conveyor : InternalAccess, Runnable {
	override val applicationMetadata get() = ConveyorApplication.metadata

	@Mixin
	override val baseFlags = BaseFlags()

	/**
	 * Left null unless given; askPassphrase can later fill in the config's own copy instead.
	 */
	@Option(names = ["--passphrase"], description = ["The passphrase of your root key, so that it isn't asked for."], paramLabel = "PASSPHRASE")
	private var passphrase: String? = null

	fun getPassphraseFromCLI(): String? = passphrase

	// The per-user folders follow each OS's conventions, under the user's home directory.
	private val home = OperatingSystemPaths.home
	/**
	 * Anything other than Windows or macOS takes the Linux path, e.g.
	 * home/.cache/hydraulic/conveyor for the cache.
	 */
	private fun userDir(windows: String, mac: String, linux: String): Path = home.resolve(when {
		CurrentOperatingSystem.isRunningOnWindows() -> windows
		CurrentOperatingSystem.isRunningOnMac() -> mac
		else -> linux
	})
	override val pathToCache = userDir("AppData/Local/Hydraulic/Conveyor/Cache", "Library/Caches/Hydraulic/Conveyor", ".cache/hydraulic/conveyor")
	override val pathToPersistentData = userDir("AppData/Local/Hydraulic/Conveyor/Data", "Library/Application Support/Hydraulic/Conveyor", ".local/share/hydraulic/conveyor")
	override val pathToConfiguration = userDir("AppData/Roaming/Hydraulic/Conveyor", "Library/Preferences/Hydraulic/Conveyor", ".config/hydraulic/conveyor")
	/**
	 * Logs share the cache folder.
	 */
	override val pathToLogging get() = pathToCache
	/**
	 * Taken from the app.dir system property, else the working directory.
	 */
	override val pathToAppFiles: Path get() = Path.of(System.getProperty("app.dir", "."))

	/** The user's defaults file, which is merged under every project's config. */
	val defaultsPath: Path get() = pathToConfiguration.resolve("defaults.conf")

	/** The project's config, read from conveyor.conf in the current directory when first used. */
	val config: AppConfig by lazy { loadAppConfig(Path.of("conveyor.conf"), defaultsPath, passphrase) }

	/** Asks for the root key's passphrase if none was given and the key in [config] is encrypted. */
	fun maybeAskForPassphrase(config: AppConfig) {
		// Nothing to unlock when a passphrase is already known or no signing key is set.
		if (config.passphrase != null || !config.config.hasPath("signing-key")) return
		try {
			// Parsing with no passphrase is only a probe: it throws PasswordRequiredException for
			// an encrypted key, and the parsed result is dropped.
			RootEntropy.parse(config.config.getString("signing-key"), null, purpose = "conveyor")
		} catch (e: CryptographicFiles.PasswordRequiredException) {
			// Stays null if the user enters nothing.
			config.passphrase = askPassphrase("Root key passphrase: ")
		}
	}

	private var tracker: Progress.Consumer? = null
	override val progressTracker: Progress.Consumer get() = tracker ?: defaultGlobalProgressTracker

	/**
	 * Returns this so calls can be chained.
	 */
	override fun trackProgressWith(consumer: Progress.Consumer): Conveyor {
		tracker = consumer
		return this
	}

	@CommandLine.Spec
	lateinit var spec: CommandLine.Model.CommandSpec

	/** Without a subcommand, shows the usage. */
	override fun run() = spec.commandLine().usage(spec.commandLine().out)

	class VersionProvider : CommandLine.IVersionProvider {
		override fun getVersion(): Array<String> = with(ConveyorApplication.metadata) {
			// Throws if the metadata has no vendor.
			versionArray(vendor!!, displayName, version, Conveyor::class.java.name)
		}
	}

	companion object {
		/** The machines packages can be made for. */
		val supportedMachines: Set<Machine> = setOf(
			Machine.WINDOWS_AMD64, Machine.MACOS_AMD64, Machine.MACOS_AARCH64, Machine.LINUX_AMD64
		)
	}
}

/**
 * Reads without echo; yields null on end of input or a blank answer.
 */
fun askPassphrase(msg: String): String? {
	val console = System.console()
	// Throws a UserError rather than prompting when there is no console.
	UserError.verifyNotNull(console, "To enter a passphrase you must have an attached console. Check for accidental redirection of Conveyor's output, or use the --passphrase flag.")
	val result = console.readPassword(msg)?.let { String(it) } ?: return null
	return result.ifBlank { null }
}
