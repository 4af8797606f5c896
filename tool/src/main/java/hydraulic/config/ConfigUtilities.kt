package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValueFactory

object ConfigUtilities {
    /** Sorted `path = value` lines. Used in cache keys, so the output must not depend on the order of the source. */
    fun renderToFlatProperties(config: Config): String =
        config.entrySet().sortedBy { it.key }.joinToString("\n") { (k, v) -> "$k = ${v.render(ConfigRenderOptions.concise())}" }

    /**
     * Renders the whole tree as indented JSON; the concise options drop comments and origin notes.
     */
    fun getJson(config: Config): String =
        config.root().render(ConfigRenderOptions.concise().setJson(true).setFormatted(true))

    /**
     * Config is immutable, so this returns a new config and leaves the given one unchanged.
     */
    fun withValue(config: Config, path: String, value: Any?): Config =
        config.withValue(path, ConfigValueFactory.fromAnyRef(value))
}
