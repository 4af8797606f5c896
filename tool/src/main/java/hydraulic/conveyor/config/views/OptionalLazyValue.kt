/*
 * Re-reads path from config on each property access with no caching, so read errors surface at
 * access time, not at construction.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalLazyValue<in T, out V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V =
        ConfigReaders.read(config, path, OptionalLazyType().type)
}
