package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

/**
 * Dependency Injection Component for JVMAppTaskHelper
 */
@Generated(value = "io.avaje.inject.generator")
public object `JVMAppTaskHelper$DI` {
    @JvmStatic
    public fun build(builder: Builder) {
        if (builder.isAddBeanFor(JVMAppTaskHelper::class.java, MachineScope::class.java)) {
          val bean = JVMAppTaskHelper(
            builder.get(ConveyorBuild::class.java, "!build"), 
             builder.get(Machine::class.java, "!machine"), 
             builder.get(AppConfig::class.java, "!appConfig"), 
             builder.get(BaseConfiguredInputsTask::class.java, "!baseConfiguredInputs"), 
             builder.get(LinkedDistributionJVMTask::class.java, "!linkJDKTask"), 
             builder.get(ProcessedJarsTask::class.java, "!processedJarsTask"), 
             builder.get(JDKInputsTask::class.java, "!jdkInputsTask")
          )
          builder.register(bean)
        }
    }
}
