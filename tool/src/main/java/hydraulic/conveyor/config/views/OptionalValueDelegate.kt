/*
 * Returns the value captured at construction on every read, null included, through an unchecked
 * cast.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalValueDelegate<out T, out V>(private val value: Any?) : ReadOnlyProperty<Any?, V?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V? {
        @Suppress("UNCHECKED_CAST")
        return value as V?
    }
}
