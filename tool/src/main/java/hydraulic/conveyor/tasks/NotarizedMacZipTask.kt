/*
 * Zips the notarized Mac app's output under a name built from the app config and machine, and
 * exposes both values through the MacZipTask overrides.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask
import hydraulic.factory.tasks.ArchiveTask
import jakarta.inject.Named

@MacScope
@Named("notarized")
class NotarizedMacZipTask(
    build: ConveyorBuild,
    input: NotarizedMacAppTask,
    override val appConfig: AppConfig,
    override val machine: Machine
) : ArchiveTask<NotarizedMacAppTask>(build, input, zipName(appConfig, machine)), MacZipTask
