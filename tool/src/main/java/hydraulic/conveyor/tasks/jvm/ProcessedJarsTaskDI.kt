package hydraulic.conveyor.tasks.jvm

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.types.progress.Progress

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

/** Avaje generated Dependency Injection. */
@Generated("io.avaje.inject.generator")
public object `ProcessedJarsTask$DI` {

  @JvmStatic
  public fun build(builder: Builder) {
      if (builder.isAddBeanFor(ProcessedJarsTask::class.java, CachedBuildTask::class.java, BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, Progress.Trackable::class.java, Gettable::class.java, MachineScope::class.java)) {
        val bean = ProcessedJarsTask(builder.get(ConveyorBuild::class.java, "!build"), builder.get(BaseConfiguredInputsTask::class.java, "!baseInputs"), builder.get(JDKInputsTask::class.java, "!jdkInputsTask"), builder.get(LinkerJDKTask::class.java, "!linkerJDK"), builder.get(AppConfig::class.java, "!appConfig"))
        builder.register(bean)
      }
  }
}
