/*
 * Implements the command-line `make` subcommand, which builds one named task of the project in the
 * working directory and copies what it makes to an output folder. It reads the config and cache
 * location from the parent command and wraps them in a build rooted at the working directory.
 * Candidate tasks come from the site plus every configured machine. The name given must match
 * exactly one of them, and that task must be available. Progress is then reported while the task's
 * result is read, and its output path is copied out.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.kotlin.utils.text.toKebabCase
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Path
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import picocli.CommandLine.ParentCommand

@Command(name = "make", description = ["Builds a task of the project in the current directory (e.g. site, app, linux-tarball) and puts what it makes in the output directory."])
class MakeCommand : Runnable {
    @ParentCommand
    lateinit var parent: Conveyor

    @Parameters(paramLabel = "TASK", description = ["The task to build, e.g. site."])
    lateinit var taskName: String

    @Option(names = ["--output-dir"], description = ["Where to put what the task makes."], paramLabel = "DIR", defaultValue = "output")
    lateinit var outputDir: Path

    override fun run() {
        val config = parent.config
        parent.maybeAskForPassphrase(config)
        val build = ConveyorBuild(object : Build {
            // The project and its relative paths are taken from whatever directory the command
            // runs in.
            override val originDirectory: Path = Path.of("").toAbsolutePath()
            override val cacheDirectory: Path = parent.pathToCache
        }, config)
        // The site's tasks and those of each configured machine; a name found for several machines must be narrowed.
        val tasks = build.tasksForMachine(null) + config.machines.flatMap { build.tasksForMachine(it) }
        val found = tasks.filter { cliName(it) == taskName }
        UserError.verify(found.isNotEmpty(), "There is no task called '$taskName'. The tasks are: ${tasks.map(::cliName).toSortedSet().joinToString()}")
        // If two configured machines both offer a task with this name, found holds two entries and
        // the user must narrow the machines.
        UserError.verify(found.size == 1, "The $taskName task is made for several machines (${config.machines.joinToString()}); set the app.machines key to pick one.")
        val task = found.single()
        task.unavailability?.let { throw UserError("The $taskName task can't be built: ${it.message}") }

        // Tracking is attached to every gathered task that supports it, not only the one chosen.
        for (t in tasks) (t as? Progress.Trackable)?.trackProgressWith(parent.progressTracker)
        // The report starts at 0 of 1 steps and moves to 1 of 1 once the result has been read.
        val starting = ProgressReport(StartingBuildMessage(), 1)
        parent.progressTracker.accept(starting)
        val result = (task as BuildTaskWithResult<*>).result
        parent.progressTracker.accept(starting.withIncremented(1))

        // A directory's contents, or a file, go into the output directory.
        val made = (task as? Gettable)?.pathToGet ?: result as Path
        Shell().use { it.trackProgressWith(parent.progressTracker).cp(made, "$outputDir/") }
        println(MimeTypedString.markdown("${task.description(null)} is in **$outputDir**."))
    }

    /** The name a task goes by on the command line: its class name without "Task", in kebab case (e.g. windows-zip, jdk-inputs). */
    private fun cliName(task: BuildTask) =
        task.javaClass.simpleName.removeSuffix("Task").toKebabCase()
}
