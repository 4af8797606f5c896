/*
 * Returns the value captured at construction, possibly null, ignoring receiver and property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalPrereadValue<in T, out V>(private val value: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
