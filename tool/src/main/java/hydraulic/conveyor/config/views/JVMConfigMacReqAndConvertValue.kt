/*
 * Read-only delegate that hands back the converted value it was built with, on every read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigMacReqAndConvertValue<T, V> internal constructor(private val _converted: V)
    : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = _converted
}
