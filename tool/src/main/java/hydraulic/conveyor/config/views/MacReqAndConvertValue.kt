/*
 * Wraps MacReqAndConvertDelegate's result, so convert runs once per property rather than on each
 * access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the already converted value.
 */
class MacReqAndConvertValue<T, V>(private val converted: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V = converted
}
