package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns a value that was read ahead of time.
 */
class LauncherOptStringDelegate2Value<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
    /**
     * Returns the captured value, which may be null, on every access.
     */
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
