/*
 * Returns the non-null value given at construction on every read, cast unchecked to the property
 * type.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredUriValueDelegate<out T, out V>(private val value: Any) : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
