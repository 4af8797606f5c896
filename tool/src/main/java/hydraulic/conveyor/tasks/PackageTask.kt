/*
 * Chooses one packaging task for each machine, adds it as a dependency and reports that task's
 * output path as its own result, doing no work of its own. Both dependencies and result go through
 * selectedDependency. It is recomputed on every access, so the two agree only while the
 * availability checks keep giving the same answer.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.tasks.linux.DebianPackageTask
import hydraulic.conveyor.tasks.win.WindowsMSIXTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path
import java.util.ResourceBundle

@MachineScope
class PackageTask(val machine: Machine, val conveyorBuild: ConveyorBuild) : BuildTaskWithResult<Path>, Summarizable {
    override fun description(translations: ResourceBundle?): String {
        return "Packaged app for $machine"
    }

    /**
     * Appends the chosen OS package task to the inherited dependencies.
     */
    override val dependencies: TaskDependencies
        get() = super.dependencies.plus(selectedDependency)

    // Like AppTask, but picks the OS's package: the notarized zip or MSIX when they can be built, else the plain zip.
    private val selectedDependency: BuildTask
        get() = when (machine.os) {
            // Every lookup uses !!, so a missing task for this machine throws instead of yielding
            // null. A non-null unavailability falls back to the zip task.
            OperatingSystems.Linux -> conveyorBuild.objectForMachine(machine, DebianPackageTask::class)!!
            OperatingSystems.macOS -> conveyorBuild.objectForMachine(machine, NotarizedMacZipTask::class)!!.takeIf { it.unavailability == null }
                ?: conveyorBuild.objectForMachine(machine, UnnotarizedMacZipTask::class)!!
            OperatingSystems.Windows -> conveyorBuild.objectForMachine(machine, WindowsMSIXTask::class)!!.takeIf { it.unavailability == null }
                ?: conveyorBuild.objectForMachine(machine, WindowsZipTask::class)!!
            else -> unreachable("Unsupported OS: " + machine.os)
        }

    /**
     * The selected task must implement Gettable, or this cast throws ClassCastException.
     */
    override val result: Path
        get() = (selectedDependency as Gettable).pathToGet

    /**
     * Empty because the selected dependency produces the package.
     */
    override fun build(shell: Shell) {}
}
