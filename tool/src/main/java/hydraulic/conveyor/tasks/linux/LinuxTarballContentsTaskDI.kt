package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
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
class `LinuxTarballContentsTask$DI` {
    companion object {
        @JvmField
        val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}

        @JvmStatic
        fun providerBuildTaskWithResultPath(builder: Builder): Provider<BuildTaskWithResult<Path>> {
            return builder.getProviderFor(LinuxTarballContentsTask::class.java, TYPE_BuildTaskWithResultPath)
        }

        @JvmStatic
        fun build(builder: Builder) {
            if (builder.isAddBeanFor(LinuxTarballContentsTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, BuildTask::class.java, BuildTaskWithResult::class.java, Progress.Trackable::class.java, Gettable::class.java, LinuxScope::class.java, TYPE_BuildTaskWithResultPath)) {
                builder.register(LinuxTarballContentsTask(
                    builder.get(ConveyorBuild::class.java, "!build"),
                    builder.get(AppConfig::class.java, "!appConfig"),
                    builder.get(LinuxConfig::class.java, "!linuxConfig"),
                    builder.getNullable(LinuxAppTask::class.java, "!linuxApp"),
                    builder.get(BaseConfiguredInputsTask::class.java, "!fetchBaseInputs"),
                    builder.get(Machine::class.java, "!machine"),
                    builder.get(LinuxKeys::class.java, "!keys")
                ))
            }
        }
    }
}
