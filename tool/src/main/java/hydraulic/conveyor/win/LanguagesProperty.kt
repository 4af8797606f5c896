/*
 * Returns the same value supplied at construction on each read, whatever thisRef or property is
 * passed.
 */
package hydraulic.conveyor.win

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class LanguagesProperty<V : Any>(private val value: V) : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return value
    }
}
