/*
 * Writes a Sparkle appcast for one machine and places the chosen mac zip beside it. Either a
 * notarized or an unnotarized zip task may be injected. When both are present the notarized one
 * wins, and when neither is present the task reports itself disabled. The feed is named after the
 * machine's CPU and is rendered with the Sparkle signing key.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.MacZipTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import kotlin.io.path.writeText

/** Produces a Sparkle appcast for a specific machine and release package type. */
@MacScope
class SparkleAppCastTask(
    build: ConveyorBuild,
    private val appConfig: AppConfig,
    private val keys: MacKeys,
    private val machine: Machine,
    @OptionalDependency private var unnotarized: UnnotarizedMacZipTask? = null,
    @OptionalDependency private var notarized: NotarizedMacZipTask? = null,
) : CachedTreeTask(build) {
    override val unavailability: BuildTask.Unavailable?
        get() {
            super.unavailability
            // With no zip task injected there is nothing to publish, so the task is reported as
            // disabled through the app.machines setting.
            return if (notarized == null && unnotarized == null)
                BuildTask.DisabledByConfiguration("app.machines")
            else
                null
        }


    /**
     * unreachable can only be hit when both dependencies are null, which is the case
     * unavailability reports.
     */
    val zipTask: MacZipTask
        get() = (notarized ?: unnotarized) ?: unreachable()

    /**
     * The key covers package kind, fsname, display name, base URL and zip file name. Changing any
     * of them produces a different key.
     */
    override val cacheKey: String
        get() = """
            Sparkle appcast for a ${if (notarized != null) "notarized" else "unnotarized"} package for ${appConfig.fsname}: ${appConfig.displayName}
            URL: ${appConfig.site.baseURL}
            ZIP name: ${zipTask.result.fileName}
        """.trimIndent()

    override fun build(shell: Shell) {
        // Put the zip into the output next to the appcast.
        shell.hardLink(zipTask.result)

        // Now create the appcast file.
        val renderer = AppCastRenderer(
            siteConfig = appConfig.site,
            displayName = appConfig.displayName,
            fsname = appConfig.fsname,
            cpu = machine.cpu,
            signingKey = keys.sparkleSigningKey
        )
        // Only the configured version is added, pointing at the zip that was linked above.
        renderer.addVersion(appConfig.version, zipTask.result, shell.progressTracker)
        // Naming the feed by CPU identifier keeps appcasts for different CPUs apart, for example
        // appcast-<identifier>.rss.
        val rss = with(shell) { shell.dir() / "appcast-${machine.cpu.identifier}.rss" }
        rss.writeText(renderer.render())
    }
}
