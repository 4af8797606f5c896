package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.ArchiveTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.types.progress.Progress

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `LinuxTarballTask$DI` {

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(LinuxTarballTask::class.java, ArchiveTask::class.java, CachedBuildTask::class.java, BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, Progress.Trackable::class.java, Gettable::class.java, LinuxScope::class.java)) {
      builder.register(
        LinuxTarballTask(
            builder.get(ConveyorBuild::class.java, "!build"),
            builder.get(AppConfig::class.java, "!appConfig"),
            builder.get(LinuxTarballContentsTask::class.java, "!contents"),
            builder.get(Machine::class.java, "!machine"),
        )
      )
    }
  }
}
