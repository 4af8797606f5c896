/*
 * Builds the file tree that goes into a Linux tarball. A versioned folder is created in the
 * shell's directory and filled by an inner LinuxPackageContentsBuilder subclass. That subclass
 * gets a config with root-relative paths, the Linux app output (or the base inputs when that
 * optional task is absent) and icons fetched for Linux. The cached result is keyed on the config's
 * string form.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.FetchIconsTask
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell

import java.nio.file.Path
import kotlin.io.path.createDirectories

/**
 * Lays out the file tree for a Linux tarball, using the Linux app output when present and the base
 * inputs otherwise.
 */
@LinuxScope
class LinuxTarballContentsTask(build:ConveyorBuild,
            private val appConfig:AppConfig,
            private val linuxConfig:LinuxConfig,
            @field:OptionalDependency var linuxApp:LinuxAppTask?,
            private val fetchBaseInputs:BaseConfiguredInputsTask,
            machine:Machine, keys:LinuxKeys) : CachedTreeTask(build){

    /**
     * Lazy, so it is first built when cacheKey or the builder reads it; prefix and installPath are
     * both "/.".
     */
    private val config : LinuxConfigAccess by lazy{
        object:LinuxConfigAccess(appConfig, linuxConfig, machine, keys) {
            override val prefix = "/."
            override val installPath = "/."
        }
    }

    private val fetchLinuxIconsTask = FetchIconsTask(build, appConfig, "linux")

    // Falls back to the base inputs when no Linux app task is present.
    private val appBase : Path get() = linuxApp?.result ?: fetchBaseInputs.result

    override val cacheKey: String get() = config.toString()

    override fun build(shell: Shell) {
        // For fsname "app" and version "1.2", the tree goes under "app-1.2".
        val dir = shell.dir().resolve("${appConfig.fsname}-${appConfig.version}").createDirectories()
        val builder = TarballBuilder(fetchLinuxIconsTask.resolved)
        builder.build(dir)
    }

    /**
     * Inner class, so its constructor can read the outer task's config and appBase.
     */
    private inner class TarballBuilder(icons: List<Icon>) :
        LinuxPackageContentsBuilder(this@LinuxTarballContentsTask.config, this@LinuxTarballContentsTask.appBase, icons) {
        // Tarball contents get no symlinks.
        override fun Shell.createSymLinks() {
        }
    }
}
