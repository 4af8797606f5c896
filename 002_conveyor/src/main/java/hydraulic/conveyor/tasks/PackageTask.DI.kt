package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult

import java.nio.file.Path

/**
 * Per-machine packaging step whose result is a Path.
 */
@MachineScope
class PackageTask(val machine: Machine, val conveyorBuild: ConveyorBuild) : BuildTaskWithResult<Path>, Summarizable
