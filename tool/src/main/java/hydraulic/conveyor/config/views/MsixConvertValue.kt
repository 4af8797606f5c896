/*
 * Holds the MSIX value produced at declaration and hands it back unchanged on each read, through
 * an unchecked cast.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MsixConvertValue<T, V : Any>(private val converted: Any) : ReadOnlyProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: T, property: KProperty<*>): V {
        return converted as V
    }
}
