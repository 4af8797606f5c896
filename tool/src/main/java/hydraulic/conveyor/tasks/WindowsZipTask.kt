package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.tasks.ArchiveTask

/**
 * A task which takes a [WindowsAppTask] and wraps it into a .zip file.
 */
@WindowsScope
class WindowsZipTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    input: WindowsAppTask,
    machine: Machine
) : ArchiveTask<WindowsAppTask>(build, input, zipName(appConfig, machine))
