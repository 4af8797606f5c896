package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueType

/**
 * Maps each compatibility level to the config keys it introduces, taking the static table and
 * widening level 2 with keys derived from the app.jvm.cli entries.
 */
internal object AppConfigVersionsToNewKeys : (Config) -> Map<Int, Set<String>> {
    override operator fun invoke(config: Config): Map<Int, Set<String>> {
        val jvmOptionSpecialCasesCli =
            if (config.hasPath("app.jvm.cli")) {
                val objectConfig = config.getValue("app.jvm.cli")
                // Only an object under app.jvm.cli has entries; any other value adds no keys.
                if (objectConfig.valueType() == ConfigValueType.OBJECT) {
                    (objectConfig as ConfigObject).keys.flatMap { option ->
                        AppConfig.prefixToJVMOptionsKey("app.jvm.cli.$option.")
                    }.toSet()
                } else emptySet()
            } else emptySet()


        // Copied to a mutable map so the shared static table is never changed by the level 2
        // update.
        val v = AppConfig.compatibilityLevelsToNewKeys.toMutableMap()

        // Level 2 also covers the JVM option keys of each app.jvm.cli entry.
        v[2] = v[2]!! + jvmOptionSpecialCasesCli
        // Fails with a NullPointerException if the static table has no entry for level 2.
        return v
    }
}
