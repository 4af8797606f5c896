package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns a value that was read ahead of time.
 */
class LauncherOptBooleanValue<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
    /**
     * Returns the captured Boolean or null, and never consults the config again.
     */
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
