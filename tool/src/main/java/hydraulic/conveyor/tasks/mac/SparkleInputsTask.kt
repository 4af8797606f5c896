package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.factory.config.AbstractLayoutTreeTask

import java.net.URI

/**
 * Imports Sparkle.framework from a Sparkle release, so that the result holds just the framework directory. Nothing
 * is imported when update checks are off, as the app then doesn't bundle Sparkle.
 */
@MacScope
class SparkleInputsTask(build: ConveyorBuild, private val macConfig: MacConfig) : AbstractLayoutTreeTask(build, 1) {
    override fun calculateImports() {
        if (macConfig.updates == "none") {
            // Clearing the flag lets the task finish with an empty result instead of failing for
            // having imported nothing.
            zeroImportsAreAnError = false
            return
        }
        // The remap excludes everything, then admits only Sparkle.framework and what lies under
        // it.
        importURL(SPARKLE_RELEASE, remap = listOf("-**", "Sparkle.framework/**"))
    }

    companion object {
        /**
         * Pinned to a single release, so the bundled framework changes only when this URL does.
         */
        val SPARKLE_RELEASE: URI = URI.create("https://github.com/sparkle-project/Sparkle/releases/download/2.6.4/Sparkle-2.6.4.tar.xz")
    }
}
