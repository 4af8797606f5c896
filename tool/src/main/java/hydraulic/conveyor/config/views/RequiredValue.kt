/*
 * Generic fixed-value delegate: returns the non-null value given at construction for any receiver.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredValue<in T, out V : Any>(private val value: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
