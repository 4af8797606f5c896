/*
 * Returns the value read when the delegate was bound, null included, on every access.
 */
package hydraulic.conveyor.win

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptDefaultValueProperty<V : Any?>(private val value: V) : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return value
    }
}
