/*
 * Returns the non-null value captured at construction on every property read, without any config
 * lookup.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredValueDelegate<in T, out V : Any>(private val value: V) : ReadOnlyProperty<T, V> {

    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
