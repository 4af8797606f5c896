package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.SummarizablePathTask
import hydraulic.types.progress.Progress

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import jakarta.inject.Provider

import java.lang.reflect.Type
import java.nio.file.Path

@Generated("io.avaje.inject.generator")
object `MacAppTask$DI` {

  @JvmField
  val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}

  /**
   * Provides a dependency (to be lazy injected) for type: BuildTaskWithResult<Path>
   */
  @JvmStatic
  fun providerBuildTaskWithResultPath(builder: Builder): Provider<BuildTaskWithResult<Path>> {
    return builder.getProviderFor(MacAppTask::class.java, TYPE_BuildTaskWithResultPath)
  }

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(MacAppTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, BuildTask::class.java, BuildTaskWithResult::class.java, Progress.Trackable::class.java, Gettable::class.java, MacScope::class.java, TYPE_BuildTaskWithResultPath)) {
      builder.register(
        MacAppTask(
            builder.get(ConveyorBuild::class.java, "!build"),
            builder.get(AppleIconConversionTask::class.java, "!appleICNS"),
            builder.get(CPUArchitecture::class.java, "!cpu"),
            builder.get(SparkleInputsTask::class.java, "!sparkleInputs"),
            builder.get(MacKeys::class.java, "!keys"),
            builder.get(MacConfigAccess::class.java, "!config"),
            builder.get(Machine::class.java, "!machine"),
            builder.get(JVMAppTaskHelper::class.java, "!jvmHelper"),
            builder.get(BaseConfiguredInputsTask::class.java, "!baseConfiguredInputs"),
            builder.getNullable(ElectronTask::class.java, "!electron"),
        )
      )
    }
  }
}
