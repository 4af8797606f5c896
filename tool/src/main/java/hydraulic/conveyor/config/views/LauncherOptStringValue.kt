package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns a value that was read ahead of time.
 */
class LauncherOptStringValue<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
    /**
     * Returns the same stored value every time; thisRef and property are ignored.
     */
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
