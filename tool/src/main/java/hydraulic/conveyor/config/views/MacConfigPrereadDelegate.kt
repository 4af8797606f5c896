/*
 * Returns a value fixed at construction, null included, on every property access without touching
 * configuration.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class MacConfigPrereadDelegate<V>(private val value: V?) : ReadOnlyProperty<Any?, V?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V? = value
}
