/*
 * Holds a string read earlier and returns that same non-null value on every property access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredString1Delegate<V : Any>(private val value: V) : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = value
}
