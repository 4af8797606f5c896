/*
 * Declares a per-machine layout tree task that passes the fixed strings "inputs" and "base" to
 * AbstractLayoutTreeTask and adds no behaviour of its own.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.AbstractLayoutTreeTask

@MachineScope
class BaseConfiguredInputsTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    machine: Machine
) : AbstractLayoutTreeTask(build, appConfig, machine, "inputs", "base")
