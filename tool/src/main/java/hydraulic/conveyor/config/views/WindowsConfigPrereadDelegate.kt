/*
 * Returns the value given at construction, which may be null, on every access, without reading
 * config again.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class WindowsConfigPrereadDelegate<V>(private val value: V?) : ReadOnlyProperty<Any?, V?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V? = value
}
