package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.opt
import hydraulic.config.req
import java.net.URI

/** Electron settings; an app without an Electron [version] isn't an Electron app. */
class ElectronConfig(obj: Config) {
    val version by opt<String>(obj)
    /**
     * Read with req, unlike version, so this key must be present.
     */
    val downloadBaseURL by req<URI>(obj)
}
