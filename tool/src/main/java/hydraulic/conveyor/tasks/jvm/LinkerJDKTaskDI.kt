package hydraulic.conveyor.tasks.jvm

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.types.progress.Progress

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `LinkerJDKTask$DI` {

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(LinkerJDKTask::class.java, CachedBuildTask::class.java, BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, Progress.Trackable::class.java, Gettable::class.java, MachineScope::class.java)) {
      builder.register(
        LinkerJDKTask(
            builder.get(ConveyorBuild::class.java, "!build"),
            builder.get(JDKInputsTask::class.java, "!jdkInputs"),
        )
      )
    }
  }
}
