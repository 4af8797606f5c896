package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.opt
import hydraulic.config.req

/** Web server settings shipped in the Linux packages. A [port] of 0 means no server configs are written. */
class HTTPServerConfig(obj: Config) {
    /**
     * Required, unlike the nginx and apache settings, which are optional.
     */
    val port by req<Int>(obj)
    val nginx by opt<String>(obj)
    val apache by opt<String>(obj)
}
