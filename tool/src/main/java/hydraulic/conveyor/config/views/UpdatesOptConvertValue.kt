/*
 * Returns the possibly null value from UpdatesOptConvertDelegate on each read, and a null passes
 * straight through the unchecked cast to V.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class UpdatesOptConvertValue<T, V>(private val converted: Any?) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: T, property: KProperty<*>): V {
        return converted as V
    }
}
