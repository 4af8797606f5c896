/*
 * Wraps an already converted value so a delegated property returns it unchanged.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ConvertedValueProperty(private val converted: Any?) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? = converted
}
