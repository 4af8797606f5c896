/*
 * Packs the Linux tarball contents task's output into a single archive for one machine, named by
 * zipName from the app config and machine with an explicit tar.gz extension.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask
import hydraulic.factory.tasks.ArchiveTask

@LinuxScope
internal class LinuxTarballTask constructor(
    build: ConveyorBuild,
    appConfig: AppConfig,
    contents: LinuxTarballContentsTask,
    machine: Machine
) : ArchiveTask<LinuxTarballContentsTask>(build, contents, zipName(appConfig, machine, "tar.gz"))
