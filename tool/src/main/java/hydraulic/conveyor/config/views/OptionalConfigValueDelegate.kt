/*
 * Reads the string at the given path from the config again on every access instead of caching it,
 * and returns whatever ConfigReaders yields, null included.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalConfigValueDelegate<out T, out V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<Any?, V?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V? {
        @Suppress("UNCHECKED_CAST")
        return ConfigReaders.read<String>(config, path, LazyStringTypeHolder().type) as V?

    }
}
