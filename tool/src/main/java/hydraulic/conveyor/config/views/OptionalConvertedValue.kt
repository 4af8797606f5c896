/*
 * Holds an already converted value as Any? and returns it cast to V, without re-reading config.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalConvertedValue<in T, out V>(
    private val converted: Any?,
) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V = converted as V
}
