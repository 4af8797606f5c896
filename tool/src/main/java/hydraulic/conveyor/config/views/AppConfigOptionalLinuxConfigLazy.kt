package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that reads the value from the config on each access.
 *
 * @see AppConfigOptionalLinuxConfig
 */
class AppConfigOptionalLinuxConfigLazy<T, V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<T, V?> {

    /**
     * Rereads on every access, so changes to the given config object appear and errors surface per
     * read, not at declaration.
     */
    override operator fun getValue(thisRef: T, property: KProperty<*>): V? =
        // Type is guaranteed to be same as the delegate provider uses it.
        ConfigReaders.read(config, path, AppConfigOptionalLinuxConfigLazyType().type)
}
