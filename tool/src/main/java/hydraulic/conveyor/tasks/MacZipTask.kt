package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.BuildTaskWithResult

import java.nio.file.Path

/**
 * A zip of the Mac app, notarized or not. Its result is the zip file.
 */
interface MacZipTask : BuildTaskWithResult<Path> {
    /**
     * Implementations override both with constructor values, as NotarizedMacZipTask does.
     */
    val appConfig: AppConfig
    val machine: Machine
}
