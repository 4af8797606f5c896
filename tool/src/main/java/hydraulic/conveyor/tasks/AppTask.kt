/*
 * Represents the unpackaged app for one machine by delegating to the Linux, macOS or Windows app
 * task that matches the machine's operating system. The matching task is looked up from the build
 * on every access and added to this task's dependencies. The result is read from that task's path.
 * This task does no work of its own.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.tasks.linux.LinuxAppTask
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path
import java.util.ResourceBundle

@MachineScope
class AppTask(
    val machine: Machine,
    private val conveyorBuild: ConveyorBuild
): BuildTaskWithResult<Path> {
    override fun description(translations: ResourceBundle?): String {
        return "Unpackaged app for $machine"
    }

    /**
     * Each accessor asks the build afresh, and the !! fails if no task of that type exists for the
     * machine.
     */
    private val linux: LinuxAppTask
        get() = conveyorBuild.objectForMachine(machine, LinuxAppTask::class)!!

    private val mac: MacAppTask
        get() = conveyorBuild.objectForMachine(machine, MacAppTask::class)!!

    private val windows: WindowsAppTask
        get() = conveyorBuild.objectForMachine(machine, WindowsAppTask::class)!!

    /**
     * Only the task for this machine's OS is added, so tasks for the other platforms are never
     * pulled in through this task.
     */
    override val dependencies: TaskDependencies
        get() = super.dependencies.plus(selectedDependency)

    // Selects the app task matching the machine's operating system.
    private val selectedDependency: BuildTask
        get() {
            val depTask: BuildTask
            // The OS objects are compared by identity, not with equals.
            if (machine.os === OperatingSystems.Linux) {
                depTask = linux
            } else if (machine.os === OperatingSystems.macOS) {
                depTask = mac
            } else if (machine.os === OperatingSystems.Windows) {
                depTask = windows
            } else {
                // Any OS other than these three aborts through unreachable.
                unreachable("Unsupported OS: " + machine.os)
            }
            return depTask
        }

    /**
     * Forwards the path of the selected OS task, which is cast to Gettable.
     */
    override val result: Path
        get() = (selectedDependency as Gettable).pathToGet

    /**
     * Left empty on purpose, because all output comes from the selected dependency.
     */
    override fun build(shell: Shell) {}
}
