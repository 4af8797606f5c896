package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueFactory

/**
 * Calculates default values for keys the user didn't set, from the unresolved section [config]. Subclasses put
 * them into [additionalKeys] (relative path -> value; values starting with `[` or `{` are HOCON).
 */
abstract class ConfigEnhancer {
    lateinit var config: Config
        private set
    val additionalKeys = LinkedHashMap<String, String>()

    abstract fun calculateDefaults()

    /**
     * Sets [to] from [from] unless [to] is already set, by the config or by an earlier derivation. The source is
     * taken from the keys derived so far first, then from the config; if neither has it nothing happens.
     */
    fun derive(from: String, to: String, transform: (String) -> String) {
        // A value the user set always wins, and the first derivation of a key wins over later
        // ones.
        if (config.hasPath(to) || to in additionalKeys) return
        // Keys derived so far are checked first, so derivations chain: a key derived earlier can
        // be the source of a later one.
        val source = additionalKeys[from] ?: (if (config.hasPath(from)) config.getString(from) else return)
        additionalKeys[to] = transform(source)
    }

    /** Returns the derived keys of [section] as a config, to be used as a fallback under the section's path. */
    fun enhance(section: Config): Config {
        config = section
        // Cleared on each call so keys derived for an earlier section don't leak into this one.
        additionalKeys.clear()
        calculateDefaults()
        var result = ConfigFactory.empty("calculated defaults")
        for ((k, v) in additionalKeys) {
            val value = if (v.startsWith("[") || v.startsWith("{"))
                // Wrapping the value in an assignment lets it parse as a HOCON list or object. Any
                // value starting with [ or { is parsed this way, even one meant as plain text.
                ConfigFactory.parseString("v = $v").getValue("v")
            else
                ConfigValueFactory.fromAnyRef(v, "calculated default")
            // withValue treats k as a path, so a dotted key creates nested objects.
            result = result.withValue(k, value)
        }
        return result
    }
}
