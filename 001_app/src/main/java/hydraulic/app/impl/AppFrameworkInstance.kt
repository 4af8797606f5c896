package hydraulic.app.impl

import hydraulic.app.Application
import java.io.File
import java.nio.file.Path
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText
import picocli.CommandLine

const val AGREE_TO_LICENSE_FLAG = "--agree-to-license"

private const val AGREE_TO_LICENSE_ENV_VAR = "AGREE_TO_LICENSE"

private const val PLEASE_REVIEW_THIS_UPDATED_AGREEMENT = "Please review this updated license agreement."

internal class AppFrameworkInstance(val app: Application, val metadata: Application.Metadata) : CommandLine.IExecutionStrategy {
	/**
	 * Lazy, so ExposedObjects is built only when something first reads it, such as the EULA check.
	 */
	val accessObjects by lazy { ExposedObjects(app) }

	internal val progressTracker get() = app.progressTracker

	val hasEULA = app.javaClass.isAnnotationPresent(EndUserLicenseAgreement::class.java)

	/**
	 * Read only when hasEULA is true. Without the annotation, getAnnotation returns null and
	 * reading version would fail.
	 */
	val eulaVersion: String by lazy {
		this.app.javaClass.getAnnotation(EndUserLicenseAgreement::class.java).version
	}

	/** Filter arguments that preempt further execution */
	fun previewArgs(args: Array<String>): Array<String> {
		val firstProcessingFlags = arrayOf(SHOW_LEGAL, SHOW_LOG)
		// Stops at the first argument containing --show-legal or --show-log and drops it and
		// everything after it. For example, ["-v", "--show-log=error", "x"] becomes ["-v"]. The
		// check uses contains, so "--show-log=error" also matches.
		return args.takeWhile { arg -> !firstProcessingFlags.any { arg.contains(it) } }.toTypedArray()
	}

	override fun execute(parseResult: CommandLine.ParseResult): Int = CommandLine.RunLast().execute(parseResult)

	lateinit var paths: Iterator<Path>

	fun listLogs() =
		app.pathToCache.listDirectoryEntries("*.{txt,json}").filter { Regex(".*\\d+$").containsMatchIn(it.nameWithoutExtension) }

	fun showLogs(showLog:String) {
		listLogs()
			.maxBy { it.getLastModifiedTime() }
			.let { logger.info("'$it' Latest log: ${it.readText()}") }
	}

	fun doEulaIfRequired(args: ArrayList<String>) {
		if (hasEULA) {
			val alreadyAgreedWith = File(this.accessObjects.pathToPersistedEULAResource)
			val eulaExists = this.accessObjects.getEulaText() != null
			val alreadyAgreed = eulaExists && alreadyAgreedWith.exists() && alreadyAgreedWith.readText() == this.eulaVersion
			// Agreement is recorded by writing the current EULA version to the persisted file. The
			// flag is then removed from args.
			if (!alreadyAgreed && (AGREE_TO_LICENSE_FLAG in args || System.getenv(AGREE_TO_LICENSE_ENV_VAR) != null)) {
				alreadyAgreedWith.writeText(this.eulaVersion)
				args.remove(AGREE_TO_LICENSE_FLAG)
			} else if (!alreadyAgreed) throw IllegalAccessException(
				"End user license agreement has to be agreed upon before using this software by using the ${AGREE_TO_LICENSE_FLAG} flag. Please read the EULA in ${accessObjects.pathToDocuments} first. $PLEASE_REVIEW_THIS_UPDATED_AGREEMENT".takeUnless {
					alreadyAgreedWith.readText() != this.eulaVersion
				}?.replace(
					PLEASE_REVIEW_THIS_UPDATED_AGREEMENT,
					"However, the agreement terms have changed since last use and must be reviewed at least once more."
				)
			)
		}
	}

	fun finish(exitCode: Int) {
		// Application resources close before the progress tracker, so progress sent during close
		// still has a consumer.
		app.close()
		logger.trace("Closed custom application resources")
		progressTracker.close()
		logger.info { "Completed in ${secondsSinceMainWasReached()} s. $EXITED_WITH_CODE$exitCode" }
	}
}
