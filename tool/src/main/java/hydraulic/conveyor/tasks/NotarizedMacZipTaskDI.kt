package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.ArchiveTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.types.progress.Progress

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import jakarta.inject.Provider

import java.lang.reflect.Type
import java.nio.file.Path

@Generated("io.avaje.inject.generator")
object `NotarizedMacZipTask$DI` {

  @JvmField
  val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}

  /**
   * Provides a dependency (to be lazy injected) for type: BuildTaskWithResult<Path>
   */
  @JvmStatic
  fun providerBuildTaskWithResultPath(builder: Builder): Provider<BuildTaskWithResult<Path>> {
    return builder.getProviderFor(NotarizedMacZipTask::class.java, TYPE_BuildTaskWithResultPath)
  }

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor("notarized", NotarizedMacZipTask::class.java, ArchiveTask::class.java, CachedBuildTask::class.java, MacZipTask::class.java, BuildTask::class.java, Summarizable::class.java, BuildTaskWithResult::class.java, Progress.Trackable::class.java, Gettable::class.java, MacScope::class.java, TYPE_BuildTaskWithResultPath)) {
      builder.register(
        NotarizedMacZipTask(
            builder.get(ConveyorBuild::class.java, "!build"),
            builder.get(NotarizedMacAppTask::class.java, "!input"),
            builder.get(AppConfig::class.java, "!appConfig"),
            builder.get(Machine::class.java, "!machine"),
        )
      )
    }
  }
}
