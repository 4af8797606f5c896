package hydraulic.app

import hydraulic.types.progress.Progress
import java.net.URI
import java.nio.file.Path
import java.util.Objects
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import picocli.CommandLine

/**
 * Implementations report progress through [progressTracker] and free their resources in [close].
 * Every hook below does nothing by default.
 */
interface Application : Progress.Trackable, AutoCloseable {
	/**
	 * This is used to display the program version when using **--version** parameter, or when an error occurs.
	 */
	val applicationMetadata: Metadata

	/** Files will be cleared from this directory automatically. */
	val pathToCache: Path

	/** Files persist in this location. */
	val pathToPersistentData: Path

	/**
	 * Files that are meant to be edited by the user, for persistent configuration or input/output files.
	 */
	val pathToConfiguration: Path

	/**
	 * Files that are bundled with the application.
	 */
	val pathToAppFiles: Path

	/**
	 * Provide a method for sending progress updates.
	 *
	 * By default, this will output to console if [stdOutIsForHumans] is true, or will do nothing.
	 */
	val progressTracker: Progress.Consumer

	/**
	 * Called after the parser is built from this application and before any arguments are parsed,
	 * so options or subcommands added here take part in parsing.
	 */
	fun customizeCommandLineParser(picocli: CommandLine) {

	}

	fun init() {

	}

	override fun close() {

	}

	class Metadata @JvmOverloads constructor(
		val displayName: String,
		val cliName: String,
		val vendor: String?,
		val version: String,
		val stdOutIsForHumans : Boolean,
		val description: String? = null,
		val bugSubmissionURL: URI? = null
	) {
		/**
		 * Equality ignores stdOutIsForHumans and bugSubmissionURL, so instances that differ only
		 * in those fields compare equal.
		 */
		override fun equals(other: Any?): Boolean {
			val o = other as? Metadata ?: return false
			return this.displayName == o.displayName
					&& this.cliName == o.cliName
					&& this.vendor == o.vendor
					&& this.description == o.description
					&& this.version == o.version
		}

		override fun hashCode(): Int {
			return Objects.hash(displayName, cliName, vendor, description, version)
		}

		override fun toString(): String {
			// The vendor and its trailing space appear only when the vendor is present. Vendor
			// "V", displayName "Tool", version "1.2" and cliName "tool" give "V Tool 1.2 (tool)".
			// With no vendor this is "Tool 1.2 (tool)".
			val versionString = "${vendor?.let { "$it " } ?: ""}$displayName $version (${cliName})"
			// A null or blank description adds nothing. Otherwise the description follows after
			// one empty line.
			val detail = description?.takeIf { !it.isBlank() }?.let {
				System.lineSeparator().repeat(2) + it
			}
			return versionString + detail.orEmpty()
		}
	}

	/**
	 * Add this annotation to your [Application] class to generate the default main() call.
	 */
	@kotlin.annotation.Target(AnnotationTarget.CLASS)
	@Retention(AnnotationRetention.RUNTIME)
	annotation class Generate(
		/**
		 * The name of the application as users should see it. Default is the name of the class.
		 */
		val displayName: String = "",

		/**
		 * The name of the executable file for the application. Default is "name" in lower case.
		 */
		val cliName: String = "",

		/**
		 * The name of the vendor of the application, which is provided in command line output. Name will be omitted if empty
		 * string is provided.
		 */
		val vendor: String = "",

		/** Description of the application, provided in command line output. */
		val description: String = "",

		/** Version of the application, provided in command line output. */
		val version: String = "",

		/** A URL that will be suggested by the framework when an uncaught exception occurs. */
		val bugSubmissionURL: String = "",

		/**
		 * Whether a Cache folder is expected. This is somewhere contents of which could be safely cleared without
		 * consequence. Domain specific caching mechanisms should be used.
		 */
		val usesCache: Boolean = true,

		/**
		 * Whether a persistent private directory is expected. This is downloaded library data, execution logs, database
		 * files, etc. that should not be modified by the user.
		 */
		val usesPrivateDataFiles: Boolean = true,

		/**
		 * Whether the standard out stream is expected to be interpreted by humans. If true, progress tracking data is
		 * sent to the standard output stream by default.
		 */
		val stdOutIsForHumans: Boolean = false,
	)
}
