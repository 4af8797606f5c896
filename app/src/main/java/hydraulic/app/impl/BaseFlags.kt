/*
 * Declares the options shared by every command: console verbosity, log display, legal notices,
 * help and version. `AppFrameworkInstance` reads these fields during startup and in `finish`.
 */
package hydraulic.app.impl

import picocli.CommandLine.Command
import picocli.CommandLine.Option

/**
 * These flags are available to all subcommands and are evaluated before anything else (skipping prior initialization if present).
 */
@Command(optionListHeading = "%n@|underline Options|@:%n", parameterListHeading = "%n@|underline Parameters|@:%n", sortOptions = false)
class BaseFlags {
	/**
	 * Each `-v` adds one element, so the array size is the level. Startup maps 1 to info, 2 to
	 * debug and 3 or more to trace for the console writer.
	 */
	@Option(names = ["-v", "--verbose"], description = ["Log to the console. Specify multiple times to increase the detail level (e.g. -vvv)."], order = 100)
	var verbosity = booleanArrayOf()

	/**
	 * A bare `--show-log` takes the fallback value `<default>`. `previewArgs` acts only on an
	 * argument exactly equal to `--show-log`, and `finish` shows the log only when this value is
	 * `error` and the exit code is neither 0 nor 2.
	 */
	@Option(
		names = ["--show-log"],
		description = ["Without a value, displays the log of the last execution in the \$PAGER.", "If --show-log=error then the log is shown automatically if the program fails."],
		arity = "0..1", order = 101, fallbackValue = "<default>", paramLabel = "error"
	)
	var showLog: String? = null

	@Option(names = ["--show-legal"], description = ["Shows legal notices in a pager or editor."], order = 102)
	var showLegal: Boolean = false

	/**
	 * Each name is a picocli variable with a default, so it resolves to `-h` and `--help` unless
	 * that property is set. A help or version request makes `execute` return before any startup
	 * work.
	 */
	@Option(names = ["\${picocli.help.name.0:--h}", "\${picocli.help.name.1:---help}"], usageHelp = true, descriptionKey = "mixinStandardHelpOptions.help", description = ["Show this help message and exit."], order = 103)
	private var helpRequested: Boolean = false // Requesting help, --help
	@Option(names = ["\${picocli.version.name.1:---version}"], versionHelp = true, descriptionKey = "mixinStandardHelpOptions.version", description = ["Print version information and exit."], order = 104)
	private var versionRequested: Boolean = false

}
