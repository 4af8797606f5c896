/*
 * Holds an already converted, possibly null value and returns it unchanged on every property read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptAndConvertValueDelegate<in T, out V : Any>(private val converted: V?) : ReadOnlyProperty<T, V?> {

    override fun getValue(thisRef: T, property: KProperty<*>): V? = converted
}
