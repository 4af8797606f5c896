/*
 * Read-only delegate that returns the same stored value on every read, whatever the owner or
 * property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigRequiredBooleanValue<T, V> internal constructor(private val _value: V)
    : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = _value
}
