/*
 * Holds the value converted by BaseUrlProvider and returns it on every read, ignoring owner and
 * property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class BaseUrlValue<T>(private val converted: T) : ReadOnlyProperty<Any?, T> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return converted
    }
}
