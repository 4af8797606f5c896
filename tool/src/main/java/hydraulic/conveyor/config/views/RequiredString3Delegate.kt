/*
 * Stores one non-null string and returns it on every access of the delegated property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredString3Delegate<V : Any>(private val value: V) : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = value
}
