/*
 * Collects the icon inputs listed under the configSection's icons key into a layout tree, then
 * parses that tree into Icon values.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.InputDefinition

class FetchIconsTask(
    build: ConveyorBuild,
    private val appConfig: AppConfig,
    private val configSection: String
) : AbstractLayoutTreeTask(build, 1) {
    /**
     * Parsed from result on first access and cached after that.
     */
    val resolved by lazy { Icon.loadFrom(this.result) }

    override fun calculateImports() {
        // An empty icons list is allowed instead of failing the task.
        this.zeroImportsAreAnError = false
        this.importFromInputDefinitions(InputDefinition.fromConfig("$configSection.icons", appConfig.config))
    }
}
