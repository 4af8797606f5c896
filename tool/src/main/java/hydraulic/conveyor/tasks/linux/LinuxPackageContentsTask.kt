/*
 * Assembles Linux package contents from the app tree produced by LinuxAppTask and the icons
 * resolved by its own FetchIconsTask. The settings are wrapped in a LinuxConfigAccess, and its
 * string form serves as the cache key. The build passes that config, the app result and the icons
 * to LinuxPackageContentsBuilder, which writes into the shell directory.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.FetchIconsTask
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.shell.Shell

@LinuxScope
class LinuxPackageContentsTask(
        build: ConveyorBuild,
        private val appConfig: AppConfig,
        private val linuxConfig: LinuxConfig,
        private val linuxApp: LinuxAppTask,
        machine: Machine,
        keys: LinuxKeys
) : CachedTreeTask(build, 1) {

    /**
     * Created lazily, on the first read by cacheKey or build.
     */
    private val config by lazy { LinuxConfigAccess(appConfig, linuxConfig, machine, keys) }

    /**
     * Unlike config, this icon task is created eagerly at construction, for the "linux" target.
     */
    private val fetchIconsTask = FetchIconsTask(build, appConfig, "linux")

    override val cacheKey: String
        get() = config.toString()

    public override fun build(shell: Shell) {
        LinuxPackageContentsBuilder(config, linuxApp.result, fetchIconsTask.resolved).build(shell.dir())
    }
}
