/*
 * Reads the optional string at the stored path on every property access, so any read error
 * surfaces when the property is read, not when the delegate is created.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptLazyDelegate<in T, out V : Any>(val config: Config, val path: String) : ReadOnlyProperty<T, V?> {
    override fun getValue(thisRef: T, property: KProperty<*>): V? =
        ConfigReaders.read(config, path, OptLazyStringType().type)
}
