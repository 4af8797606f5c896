package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import jakarta.inject.Provider

import java.lang.reflect.Type
import java.nio.file.Path

@Generated("io.avaje.inject.generator")
object `PackageTask$DI` {

  @JvmField
  val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}

  /**
   * Provides a dependency (to be lazy injected) for type: BuildTaskWithResult<Path>
   */
  @JvmStatic
  fun providerBuildTaskWithResultPath(builder: Builder): Provider<BuildTaskWithResult<Path>> {
    return builder.getProviderFor(PackageTask::class.java, TYPE_BuildTaskWithResultPath)
  }

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(PackageTask::class.java, BuildTask::class.java, Summarizable::class.java, MachineScope::class.java, TYPE_BuildTaskWithResultPath)) {
      builder.register(
        PackageTask(
            builder.get(Machine::class.java, "!machine"),
            builder.get(ConveyorBuild::class.java, "!conveyorBuild"),
        )
      )
    }
  }
}
