/*
 * Function object that builds a new WindowsConfig.Manifests.MSIX from the Config it is given.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

internal object MsixFactory : Function1<Config, WindowsConfig.Manifests.MSIX> {
    override fun invoke(config: Config): WindowsConfig.Manifests.MSIX = WindowsConfig.Manifests.MSIX(config)
}
