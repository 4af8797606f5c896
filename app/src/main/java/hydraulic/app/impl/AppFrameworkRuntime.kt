/*
 * Starts the framework for one app. `init` records whether stdout is for humans, builds the
 * `AppFrameworkInstance`, and hands it to picocli as both the execution strategy and the exception
 * handler. It then runs the parsed command and passes the exit code to `finish`, which exits the
 * process. `runFromToolProvider` sets no strategy, so picocli's default strategy runs the command
 * and the instance's startup steps are skipped.
 */
@file:JvmName("AppFrameworkRuntime")

package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.types.progress.Progress
import java.io.PrintWriter
import java.time.Duration
import kotlin.system.exitProcess
import picocli.CommandLine

internal const val LATEST_LOG = "log.latest.txt"

var startupNanoTime: Long = 0

internal lateinit var instance: AppFrameworkInstance

fun init(app: InternalAccess, metadata: Application.Metadata, args: Array<String>, objectFactory: PicocliFactory?) {
	try {
		// This is set first because `defaultGlobalProgressTracker` reads this flag each time it is
		// accessed.
		stdOutIsForHumans = metadata.stdOutIsForHumans
		instance = AppFrameworkInstance(app, metadata)

		System.setProperty("picocli.usage.width", "auto")

		val line = CommandLine(app, objectFactory ?: CommandLine.defaultFactory())
			.setExecutionStrategy(instance)
			.setExecutionExceptionHandler(ExceptionHandler(instance))
		app.customizeCommandLineParser(line)
		// `hasEULA` is true only when an `/EULA.md` resource exists, so the `--agree-to-license`
		// option is offered only when the license check can read it.
		if (instance.hasEULA) {
			line.commandSpec.addOption(CommandLine.Model.OptionSpec.builder(AGREE_TO_LICENSE_FLAG).description("Automatically accept the specified version of the end user license agreement.").type(Int::class.java).build())
		}

		// A bare --show-log shows the last log and exits before parsing. The exit code from
		// execution is passed to finish.
		instance.finish(line.execute(*instance.previewArgs(args)))
	}
	catch(e:Error) {
		e.printStackTrace()
		exitProcess(70)
	}
}

/**
 * Runs the application with the given output and error writers.
 */
fun runFromToolProvider(app: InternalAccess, objectFactory: PicocliFactory?, out: PrintWriter, err: PrintWriter, vararg args: String): Int {
	CommandLine(app, objectFactory ?: CommandLine.defaultFactory()).apply {
		setOut(out)
		setErr(err)
		app.customizeCommandLineParser(this)
	}.run {
		return this.execute(*args)
	}
}

/**
 * For `a.b.App`, this looks up the resource `/a/b/App.version.txt`. If the resource is found, its
 * lines follow the "vendor name version" line after a blank entry. Otherwise the array holds that
 * single line.
 */
fun versionArray(vendor: String, displayName: String, version: String, appClassName: String): Array<String> = ("/" + appClassName.replace('.', '/') + ".version.txt").let {
	Class.forName(appClassName).getResourceAsStream(it)?.use { stream -> stream.bufferedReader().readLines() }?.toTypedArray()?.let {
		arrayOf("$vendor $displayName $version", "") + it
	} ?: arrayOf("$vendor $displayName $version")
}

/**
 * The milliseconds are divided by 1000.0, so 1500 ms becomes 1.5 seconds.
 */
fun secondsSinceMainWasReached() = Duration.ofNanos(System.nanoTime() - startupNanoTime).toMillis() / 1000.0

private var stdOutIsForHumans = false

val defaultGlobalProgressTracker: Progress.Consumer get() = getGlobalTracker(stdOutIsForHumans)

internal typealias PicocliFactory = CommandLine.IFactory
