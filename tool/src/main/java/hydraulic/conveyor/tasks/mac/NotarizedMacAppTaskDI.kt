package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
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
object `NotarizedMacAppTask$DI` {

  @JvmField
  val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}

  /**
   * Provides a dependency (to be lazy injected) for type: BuildTaskWithResult<Path>
   */
  @JvmStatic
  fun providerBuildTaskWithResultPath(builder: Builder): Provider<BuildTaskWithResult<Path>> {
    return builder.getProviderFor(NotarizedMacAppTask::class.java, TYPE_BuildTaskWithResultPath)
  }

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(NotarizedMacAppTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, BuildTask::class.java, BuildTaskWithResult::class.java, Progress.Trackable::class.java, Gettable::class.java, MacScope::class.java, TYPE_BuildTaskWithResultPath)) {
      builder.register(
        NotarizedMacAppTask(
            builder.get(ConveyorBuild::class.java, "!build"),
            builder.get(UnnotarizedMacZipTask::class.java, "!unnotarizedMacZip"),
            builder.get(MacAppTask::class.java, "!macApp"),
            builder.get(MacConfig::class.java, "!macConfig"),
            builder.get(MacKeys::class.java, "!keys"),
        )
      )
    }
  }
}
