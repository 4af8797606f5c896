/*
 * Returns the nullable value captured at construction on every read and never consults config
 * again.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class PrereadOptDelegate<in T, out V : Any>(private val value: V?) : ReadOnlyProperty<T, V?> {

    override fun getValue(thisRef: T, property: KProperty<*>): V? = value
}
