package hydraulic.conveyor.app

import hydraulic.app.Application
import hydraulic.app.impl.init
import hydraulic.app.impl.startupNanoTime

/**
 * The program's start: the metadata the framework and the generated sites show, and the main() that hands a new
 * [Conveyor] to the framework. Start it with the `app.dir` system property naming the folder that holds the
 * `project-templates` (and `legal/NOTICES`, if any).
 */
object ConveyorApplication {
	val metadata = Application.Metadata(
		displayName = "Conveyor",
		cliName = "conveyor",
		vendor = "Hydraulic",
		version = "1.0",
		stdOutIsForHumans = true,
		description = "Packages apps for Windows, macOS and Linux, with the site they are downloaded and updated from."
	)

	@JvmStatic
	fun main(args: Array<String>) {
		// Recorded before init, so timing measured from startupNanoTime includes the framework's
		// own startup.
		startupNanoTime = System.nanoTime()
		init(Conveyor(), metadata, args, null)
	}
}
