/*
 * Stateless function object that wraps a Config in a new WindowsConfig.Manifests.EXE on each call.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

internal object ExeFactory : Function1<Config, WindowsConfig.Manifests.EXE> {
    override fun invoke(config: Config): WindowsConfig.Manifests.EXE = WindowsConfig.Manifests.EXE(config)
}
