/*
 * Builds a development JDK image for one machine. jlink links every module on the module path with
 * compression. The source archive, API docs and jmods from the detected JDK are then copied into
 * the image, and a class data sharing archive is dumped when the host machine is the target
 * machine. The dependencies getter changes the JDK input and jar-processing options before it
 * reads super.dependencies.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.TaskDependencies
import hydraulic.shell.Shell
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import java.nio.file.Path

@MachineScope
class LinkedDevJDKTask(build: ConveyorBuild,
                       appConfig: AppConfig,
                       linkerJDK: LinkerJDKTask,
                       machine:Machine,
                       private val processedJarsTask: ProcessedJarsTask,
                       private val jdkInputs: JDKInputsTask
) : AbstractLinkedJDKTask(build, 1, appConfig, linkerJDK, machine) {

    override val type = "development JDK"

    /**
     * Lazy, so a single PlanState is created on first access and reused afterwards.
     */
    override val planState by lazy { PlanState() }

    inner class PlanState : AbstractLinkedJDKTask.PlanState(jdkInputs.detectedJDK, appConfig, processedJarsTask) {
        override val jlinkFlagsBase: List<String>
            get() = listOf(
                "--compress=1",

                // Include every module found on the module path.
                "--add-modules", "ALL-MODULE-PATH"

        )
    }

    override val dependencies: TaskDependencies get() {
        // Keep docs and src.zip from the JDK inputs so they can be copied into the development JDK.
        jdkInputs.keep = jdkInputs.keep + setOf("docs", "src.zip")

        // Don't let a lack of imports fail the build.
        processedJarsTask.baseInputs.zeroImportsAreAnError = false

        // Call super after we change the options above.
        return super.dependencies
    }

    /**
     * The linked image is fetched from the jdk subdirectory of the parent's path.
     */
    override val pathToGet: Path
        get() = super.pathToGet.resolve("jdk")

    override fun build(shell: Shell) {
        val imageDir = shell.runJLink()

        // The copies below use relative destinations, so they land inside the linked image
        // directory.
        shell.cd(imageDir)
        shell.loggingLevel = Level.OFF
        makeSrcZip(shell)
        makeDocs(shell)
        copyJMods(shell)
        optimizeStartupTimeWithCDS(shell, imageDir)
    }

    private fun optimizeStartupTimeWithCDS(shell: Shell, output: Path) {
        // Dumping runs the image's own java binary, which can only execute on the host, so other
        // targets skip this step.
        if(Machine.current() != machine)
            return
        shell.cd(output)
        // Unix images have bin/java and Windows images have bin/java.exe; if neither exists, the
        // failure message is a directory listing.
        check (Files.exists(shell.path("bin/java")) || Files.exists(shell.path("bin/java.exe"))) {
            shell.tree()
        }
        shell.invoke("bin/java -Xshare:dump >log:warn")
        // Location of the generated CDS archive under the given directory of the image.
        fun cdsArchive(dir: String): Path = with(shell) { output / dir / "server" / "classes.jsa" }
        // Depending on the layout, the archive lands under lib/server or bin/server.
        check (Files.exists(cdsArchive("lib")) || Files.exists(cdsArchive("bin"))) {
            shell.tree(output)
        }
    }
    private fun copyJMods(shell: Shell) {
        Logger.trace { "Copying JMods" }
        // Copied without an existence check, unlike docs and src.zip.
        shell.cp(with(shell) { planState.jdkPath / "jmods" }, "jmods")
    }

    private fun makeDocs(shell: Shell) {
        // Add JavaDocs if present.
        val docDir = with(shell) { planState.jdkPath / "docs" / "api" }
        if (Files.isDirectory(docDir)) {
            Logger.trace { "Copying JavaDocs" }
            shell.cp(docDir, "docs/api")
        }
    }

    private fun makeSrcZip(shell: Shell) {
        val src = with(shell) { planState.jdkPath / "src.zip" }
        if (Files.exists(src)) {
            Logger.trace { "Copying src.zip" }
            shell.cp(src, "src.zip")
        }
    }
}
