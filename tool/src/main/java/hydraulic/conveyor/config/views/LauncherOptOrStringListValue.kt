package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns a value that was read ahead of time.
 */
class LauncherOptOrStringListValue<T, V>(private val value: V) : ReadOnlyProperty<T, V> {
    /**
     * Returns the list fixed at creation, which is either the config value or `default`.
     */
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
