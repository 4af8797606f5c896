/*
 * Returns the value stored by MsixRequiredConfigDelegate on each access, cast unchecked to V with
 * no conversion.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MsixRequiredConfigValue<T, V>(private val value: Any) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: T, property: KProperty<*>): V {
        return value as V
    }
}
