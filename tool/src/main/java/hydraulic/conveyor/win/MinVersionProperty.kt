/*
 * Returns the value fixed at construction on every read, regardless of thisRef or property.
 */
package hydraulic.conveyor.win

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class MinVersionProperty<V : Any>(private val value: V) : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = value
}
