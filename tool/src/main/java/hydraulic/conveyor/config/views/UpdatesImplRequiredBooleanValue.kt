/*
 * Returns the Boolean read at delegate creation; the Any bound on V excludes null.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class UpdatesImplRequiredBooleanValue<in T, out V : Any>(private val value: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
