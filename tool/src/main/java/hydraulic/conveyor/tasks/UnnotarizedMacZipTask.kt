package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.factory.tasks.ArchiveTask
import jakarta.inject.Named

/** Creates a .zip file that isn't notarized. */
@MacScope
@Named("unnotarized")
class UnnotarizedMacZipTask(
    build: ConveyorBuild,
    input: MacAppTask,
    override val appConfig: AppConfig,
    override val machine: Machine
) : ArchiveTask<MacAppTask>(build, input, zipName(appConfig, machine)),
    MacZipTask
