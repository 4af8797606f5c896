package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.types.progress.Progress
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
public class `WindowsAppTask$DI` {

    public companion object {
        @JvmStatic
        public fun build(builder: Builder) {
            if (builder.isAddBeanFor(WindowsAppTask::class.java, CachedBuildTask::class.java, Gettable::class.java, BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, Progress.Trackable::class.java, WindowsScope::class.java)) {
                builder.register(WindowsAppTask(builder.get(ConveyorBuild::class.java, "!build"), builder.get(Machine::class.java, "!machine"), builder.get(AppConfig::class.java, "!appConfig"), builder.get(WindowsIconTask::class.java, "!windowsIcon"), builder.get(WindowsConfig::class.java, "!windowsConfig"), builder.get(WindowsKeys::class.java, "!keys"), builder.get(JVMAppTaskHelper::class.java, "!jvmHelper"), builder.get(BaseConfiguredInputsTask::class.java, "!baseConfiguredInputs"), builder.getNullable(ElectronTask::class.java, "!electron")))
            }
        }
    }
}
