/*
 * Returns the already converted value on each access; it is null when
 * OptAndConvertDelegateProvider read nothing.
 */
package hydraulic.conveyor.win

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptAndConvertValueProperty<V : Any?>(private val converted: V) : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return converted
    }
}
