/*
 * Provides the base for tasks that turn a fetched icon list into one output file in a target
 * format. The task owns a FetchIconsTask, whose resolved icons drive both the cache key and the
 * build. The build checks that at least one icon was selected and then hands a buffered stream to
 * the subclass's convert. The task result points at that single file.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

abstract class AbstractIconConversionTask(
    build: ConveyorBuild, appConfig: AppConfig, private val configSection: String, extension: String, version: Int
) : CachedTreeTask(build, version) {
    /**
     * For example, a longFsname of "my-app" with extension "icns" gives "my-app.icns".
     */
    private val outputFileName = appConfig.longFsname + "." + extension

    val fetchIconsTask: FetchIconsTask = FetchIconsTask(build, appConfig, configSection)

    /**
     * Listing the output name and every resolved icon means any change to the icon selection or
     * the format changes the cache key.
     */
    override val cacheKey: String get() {
        return "Converting icons to $outputFileName\n\n" + fetchIconsTask.resolved.bulletedList()
    }

    override fun build(shell: Shell) {
        // Fails with a user-facing error before any output file is created.
        UserError.verify(
            !fetchIconsTask.resolved.isEmpty(),
            "Your app.$configSection.icons key did not select any icon files."
        )

        val path = shell.dir().resolve(outputFileName)
        // The stream is flushed and closed by use once convert returns or throws.
        Files.newOutputStream(path).buffered().use { convert(it, fetchIconsTask.resolved) }
    }

    /**
     * Writes the given [icons] in the target format to [resultFile].
     */
    protected abstract fun convert(resultFile: OutputStream, icons: List<Icon>)

    override val result: Path
        get() = super.result.resolve(outputFileName)
}
